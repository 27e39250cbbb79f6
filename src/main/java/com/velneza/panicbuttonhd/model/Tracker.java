/*
 * Immutable settings record for a tracking endpoint: type, name, IP string, port, locked flag and
 * a Protocol instance, set only in the constructor.
 */
package com.velneza.panicbuttonhd.model;

public class Tracker {
    private String _ip;
    private int _port;
    private TrackerType _type;
    private String _name;
    private boolean _isLockedSettings;
    private Protocol _protocol;

    /**
     * Argument order is type, name, ip, port, locked, protocol; the protocol reference is stored
     * as given.
     */
    public Tracker(TrackerType tempType, String c_name, String c_ip, int c_port, boolean c_isLockedSettings, Protocol c_protocol)
    {
        _ip = c_ip;
        _port = c_port;
        _type = tempType;
        _name = c_name;
        _isLockedSettings = c_isLockedSettings;
        _protocol = c_protocol;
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

    public TrackerType type() {
        return _type;
    }

    public boolean isLockedSettings() {
        return _isLockedSettings;
    }

    public Protocol protocol() {
        return _protocol;
    }
}
