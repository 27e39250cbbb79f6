/*
 * Contract for encoding alarm, test, end-of-track, coordinate, ping and on-connect messages as
 * byte arrays, plus a hook for parsing an acknowledgement; Gt300Protocol implements it.
 */
package com.velneza.panicbuttonhd.model;

import android.location.Location;

public interface Protocol {
	byte[] AlarmMessage(Location location, String name, boolean isOnline);
	byte[] AlarmTestMessage(Location location, String name, boolean isOnline);
	byte[] EndTrackMessage(Location location, String name);
	byte[] CoordMessage(Location location, String name);
	void ParseAckMessage(char[] res);
	byte[] PingMessage(String name);
	byte[] OnConnectMessage(String name);
}
