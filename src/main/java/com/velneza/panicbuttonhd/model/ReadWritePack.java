/*
 * Holds an int handle and its byte array value; the array reference is stored as given, without a
 * copy.
 */
package com.velneza.panicbuttonhd.model;

public class ReadWritePack {
    private int _handle;
    private byte[] _handleValue;
    public ReadWritePack(int handle, byte[] value)
    {
        _handle = handle;
        _handleValue = value;
    }

    public int getHandle() {
        return _handle;
    }

    public byte[] getHandleValue() {
        return _handleValue;
    }
}
