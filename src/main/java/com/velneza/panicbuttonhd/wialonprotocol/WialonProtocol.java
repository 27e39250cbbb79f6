/*
 * Builds ASCII text frames of the form "#TYPE#fields\r\n" for login, ping, alarm and position
 * reports, and parses acknowledgement frames from the server to switch the MainActivity display.
 * Alarm and short-data frames share one field block from GetDefaultMessage, which joins a UTC
 * timestamp from GetDate, the coordinates from CalcCoordValue, speed, bearing and altitude.
 * ParseCoord turns a degrees-and-minutes value in that coordinate format back into signed decimal
 * degrees. The class keeps no state between calls.
 */
package com.velneza.panicbuttonhd.wialonprotocol;

import android.location.Location;

import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.model.Protocol;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WialonProtocol implements Protocol {

    @Override
    public byte[] OnConnectMessage(String deviceId)
    {
        // Login frame: the device id is the first field, and the second field is always sent as
        // NA.
        return ("#L#" + deviceId + ";NA\r\n").getBytes();
    }
    @Override
    public byte[] PingMessage(String deviceId)
    {
        return ("#P#\r\n").getBytes();
    }

    @Override
    public byte[] AlarmMessage(Location loc, String deviceId, boolean isHidden)
    {
        String msg = GetDefaultMessage("#D#", loc);
        // Fixed trailing fields end with the parameter "SOS:1:1", which is what sets the alarm
        // frame apart from a plain short-data frame.
        msg += ";NA;0;0;;NA;SOS:1:1";

        msg += "\r\n";
        return msg.getBytes();
    }

    @Override
    public byte[] AlarmTestMessage(Location loc, String deviceId, boolean isHidden)
    {
        return AlarmMessage(loc, deviceId, isHidden);
    }

    @Override
    public byte[] EndTrackMessage(Location loc, String deviceId)
    {
        // Ending a track sends the same bare ping frame as PingMessage, not a data frame.
        return ("#P#\r\n").getBytes();
    }

    @Override
    public byte[] CoordMessage(Location loc, String deviceId)
    {
        return (GetDefaultMessage("#SD#", loc) + "\r\n").getBytes();
    }

    @Override
    public void ParseAckMessage(char[] buf)
    {
        // String.trim strips the trailing CR/LF and any NUL characters left in an unfilled buffer.
        final String msg = new String(buf).trim();
        String substr;
        if (!msg.isEmpty() && !msg.equals("#"))
        {
            if (msg.charAt(0) != '#') return;

            // The type sits between the first and second '#': "#AD#1" gives type "AD" and payload
            // "1".
            int i = msg.indexOf('#', 1);

            if (i == -1) return;

            final String messageType = msg.substring(1, i);
            substr = msg.substring(i + 1);

            if (messageType.length() >= 1)
            {
                if (messageType.equals("AL"))
                {
                    if (!substr.equalsIgnoreCase("1"))
                        MainActivity.showText(messageType, substr);
                }
                else if (messageType.equals("AD"))
                {
                    // A payload of "1" shows the alarm state, and any other payload shows the
                    // normal state.
                    if (substr.equalsIgnoreCase("1"))
                        MainActivity.showAlarm();
                    else MainActivity.showNormal();
                }
                else if (messageType.equals("AP"))
                {

                }
                else if (messageType.equals("ASD"))
                {

                }
            }
        }
    }

    private static String GetDefaultMessage(String messageType, Location loc)
    {
        // Without a location, each coordinate still fills two fields, value and direction, so the
        // field count stays the same.
        String lat = "NA;NA;", lon = "NA;NA;", speed = "NA", alt = "NA", track = "NA";
        if (loc != null)
        {
            lat = CalcCoordValue(loc.getLatitude(), false);
            lon = CalcCoordValue(loc.getLongitude(), true);
            speed = String.valueOf(loc.getSpeed());
            track = String.valueOf(loc.getBearing());
            alt = String.valueOf(loc.getAltitude());
        }
        // Speed, bearing and altitude are written exactly as Location reports them, with no unit
        // conversion.
        String msg = messageType + GetDate() + lat + lon + speed + ";" + track + ";" + alt + ";NA";

        return msg;
    }

    private static String GetDate()
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);

        // Gives two-digit day, month and year, then hours, minutes and seconds, each part ending
        // in ';'.
        String msg = String.format("%1$td%1$tm%1$ty;%1$tH%1$tM%1$tS;", c);

        return msg;
    }

    public static String CalcCoordValue(double coordVal, boolean isLongitude)
    {
        String val = "";
        int intBuf;
        double frac;

        // Degrees plus decimal minutes of the absolute value: 37.5 gives 37 and 30.0, formatted as
        // "3730.00000;N;"; minutes under 10 keep their leading zero, so 55.05 gives
        // "5503.00000;N;". The sign is carried by the direction letter.
        intBuf = (int)Math.abs(coordVal);
        frac = Math.abs(coordVal) - intBuf;
        frac *= 60d;

        if (isLongitude)
        {
            // Only values above 180 (above 90 for latitude) are replaced by NA.
            if (coordVal > 180)
                return "NA;E;";
            else
            {
                String lonDir = "E";

                if (coordVal < 0) lonDir = "W";

                // Degrees are padded to three digits, and minutes to width 8 with five decimals,
                // so 5.5 minutes becomes "05.50000".
                val = String.format("%03d%08.5f;%s;", intBuf, frac, lonDir);

                // Locales with a comma decimal separator would otherwise write "05,50000".
                return val.replace(',', '.');
            }
        } else
        {
            if (coordVal > 90)
                return "NA;N;";
            else
            {
                String latDir = "N";

                if (coordVal < 0) latDir = "S";

                val = String.format("%02d%08.5f;%s;", intBuf, frac, latDir);

                return val.replace(',', '.');
            }
        }
    }

    public static Double ParseCoord(String coordVal, String direction)
    {
        // Both NA and text that cannot be parsed give null.
        if ("NA".equals(coordVal)) return null;

        boolean parsed = true;
        double value = 0;
        try {
            value = Double.parseDouble(coordVal.replace(',', '.'));
        } catch (Exception ex)
        {
            parsed = false;
        }

        if (parsed)
        {
            // The hundreds and above are degrees and the rest is minutes: 3730.00000 gives 37 +
            // 30/60 = 37.5.
            int iBuf = (int)(value / 100);
            value = iBuf + (value - iBuf * 100d) / 60;
            // Широта и ШД заносятся со знаком -
            if ("S".equals(direction) || "W".equals(direction))
                value *= -1;
            return value;
        }
        else return null;
    }
}
