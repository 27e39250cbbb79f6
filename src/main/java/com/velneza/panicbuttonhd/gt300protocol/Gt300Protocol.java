/*
 * Builds comma-separated text reports and frames them as byte packets for the Protocol interface.
 * Each report method puts a fixed +RESP, +ACK or AT header and the device name in front of a body.
 * createTrackerSosMessage supplies the location and UTC time fields for the four location reports.
 * GetPackageByStartChars wraps each finished string in a two-byte length, the letters P and 7, and
 * the name again. The class holds no state, so calls may come in any order.
 */
package com.velneza.panicbuttonhd.gt300protocol;

import android.location.Location;

import com.velneza.panicbuttonhd.model.Protocol;
import com.velneza.panicbuttonhd.utils.CharUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class Gt300Protocol implements Protocol {

	public Gt300Protocol()
	{
	}

	@Override
	public byte[] AlarmMessage(Location location, String name, boolean isOnline)
	{
		String startPart = "+RESP:GTSOS,"+name+",1,0,0,1,";
		String message = createTrackerSosMessage(location, startPart);
		return (GetPackageByStartChars(message, name));
	}

	@Override
	public byte[] AlarmTestMessage(Location location, String name, boolean isOnline)
	{
		String startPart = "+RESP:GTTESTSOS,"+name+",1,0,0,1,";
		String message = createTrackerSosMessage(location, startPart);
		return (GetPackageByStartChars(message, name));
	}
	
	@Override
	public byte[] EndTrackMessage(Location location, String name)
	{
		String startPart = "+RESP:GTRTL,"+name+",1,0,0,1,";
		String message = createTrackerSosMessage(location, startPart);
		return (GetPackageByStartChars(message, name));
	}
	@Override
	public byte[] CoordMessage(Location location, String name)
	{
		String startPart = "+RESP:GTTRI,"+name+",1,0,0,1,";
		String message = createTrackerSosMessage(location, startPart);
		return (GetPackageByStartChars(message, name));
	}
	
	/**
	 * Stamped with the current UTC time, not a location time; the Formatter appends to sb, so sb
	 * already holds the header when it is read back.
	 */
	public byte[] TrackerAckGTTRI(String name)
	{
		String startPart = "+ACK:GTTRI,"+name+",0000,";
		StringBuilder sb = new StringBuilder(startPart);
		Formatter f = new Formatter(sb, Locale.ENGLISH);
		Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
		String dateAndTime = String.format(Locale.ENGLISH, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", dateTime);
		String message = dateAndTime + ",0,0102070202";
		// The message contains no % sign, so format passes it through unchanged.
		f.format(message);
		f.close();
		return (GetPackageByStartChars(sb.toString(), name));
	}
	
	@Override
	public byte[] PingMessage(String name)
	{
		String pingMes = "+RESP:PING,"+name;
		return (GetPackageByStartChars(pingMes, name));
	}
	
	@Override
	public byte[] OnConnectMessage(String name)
	{
		return null;
	}
	
	public byte[] GetPultVersionMessage(String name)
	{
		String verMes = "AT+GTVER:Version,"+name;
		return (GetPackageByStartChars(verMes , name));
	}
	
	@Override
	public void ParseAckMessage(char[] res)
	{
	}
	
	/**
	 * Frame layout: a two-byte big-endian length, 'P', '7', the name bytes, then the message
	 * bytes. The length counts every byte of the frame, including the two length bytes. Example:
	 * name "AB" with message "+RESP:PING,AB" (13 bytes) gives 2+2+2+13 = 19, so the frame starts
	 * 0x00 0x13.
	 */
	private static byte[] GetPackageByStartChars(String message,String name)
	{
		ArrayList<Byte> messageList = new ArrayList<Byte>();
		messageList.add((byte)0);// 0 first byte = size 
		messageList.add((byte)'-'); // placeholder for second byte of size	1
		
		messageList.add((byte)'P'); // always P 2
		messageList.add((byte)'7'); // 7 for gt-300 3
		
		// getBytes uses the platform default charset and the length counts bytes, so a multi-byte
		// character adds more than one.
		byte[] nameB = name.getBytes();
		for(byte b: nameB) 
			messageList.add(b); // add name 4
		byte[] message2B = message.getBytes();
		for(byte b: message2B) 
			messageList.add(b); // add message 
		
		int count = messageList.size();
		
		// Only the low 16 bits of count are kept, so the field covers 0 to 65535.
		messageList.set(0, (byte)((count >> 8) & 0xff)); // first byte of size
		messageList.set(1, (byte)((count) & 0xff)); // second byte of size
		
		return CharUtil.ListByteToByte(messageList);
	}
	
	/**
	 * Body after startPart: speed, bearing, altitude and accuracy to two decimals, then longitude
	 * and latitude to six, the fix time as yyyyMMddHHmmss in UTC, and a fixed trailer. A null
	 * location gives zero for every number and the current time.
	 */
	private static String createTrackerSosMessage(Location location, String startPart)
	{
		double lat = 0;
		double lon = 0;
		double speed = 0;
		double alt = 0;
		double bearing = 0;
		double accuracy = 0;

		if (location != null)
		{
			lat = location.getLatitude();
			lon = location.getLongitude();
			speed = location.getSpeed();
			alt = location.getAltitude();
			bearing = location.getBearing();
			accuracy = location.getAccuracy();
		}
		
		StringBuilder sb = new StringBuilder(startPart);
		// Locale.ENGLISH keeps the decimal point a dot, so a decimal comma cannot split a number
		// into two fields; a speed of 1.5 prints as 1.50.
		Formatter f = new Formatter(sb, Locale.ENGLISH);
		f.format("%.2f,%.2f,%.2f,%.2f,", speed, bearing, alt, accuracy); // speed, bearing, alt, accuracy
		f.format("%.6f,", lon);
		f.format("%.6f,", lat);
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
		if(location != null)
			calendar.setTimeInMillis(location.getTime());

		String dateAndTime = String.format(Locale.ENGLISH, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", calendar); //210127183220
		String message = dateAndTime + ",0460,0000,18d8,6141,00,11F0,0102070202";
		f.format(message);
		f.close();
		return sb.toString();
	}
}
