/*
 * Immutable settings record for one endpoint: type, name, IP string, port and a locked-settings
 * flag, set only in the constructor and exposed through getters with no setters.
 */
package com.velneza.panicbuttonhd.model;

public class ElecorPult {
    private String _ip;
    private int _port;
    private ElecorPultType _type;
    private String _name;
    private boolean _isLockedSettings;
    /**
     * Argument order is type, name, ip, port, locked, which differs from the field order.
     */
    public ElecorPult(ElecorPultType tempType, String c_name, String c_ip, int c_port, boolean c_isLockedSettings)
    {
        _ip = c_ip;
        _port = c_port;
        _type = tempType;
        _name = c_name;
        _isLockedSettings = c_isLockedSettings;
    }

    public String name() {
        return _name;
    }

    public String ip() {
        return _ip;
    }

    public int port() {
        return _port;
    }

    public ElecorPultType type() {
        return _type;
    }

    public boolean isLockedSettings() {
        return _isLockedSettings;
    }

}
