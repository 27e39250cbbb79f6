/*
 * Immutable record pairing an id and one expected data byte with two integer image resource
 * values.
 */
package com.velneza.panicbuttonhd.model;

public class BLESecureNum {
    private int _id;
    private byte _data;
    private int _main_image_res;
    private int _sec_btn_image_res;

    public BLESecureNum(int id, byte data, int mainImageRes, int secBtnImageRes)
    {
        this._id = id;
        this._data = data;
        this._main_image_res = mainImageRes;
        this._sec_btn_image_res = secBtnImageRes;
    }

    public int getId() {
        return _id;
    }

    public byte getData() {
        return _data;
    }

    public int getMainImageResource() {
        return _main_image_res;
    }

    public int getSecBtnImageResource() {
        return _sec_btn_image_res;
    }

    /**
     * Exact byte equality, so a signed value such as (byte)0xA1 matches only the same bit pattern.
     */
    public boolean isCorrectData(byte data)
    {
        return this._data == data;
    }
}
