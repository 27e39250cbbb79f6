/*
 * Builds byte messages that carry an identifier and a location, and acts on reply buffers. The
 * three builders share one layout: two length bytes, a type byte, the TCID bytes, optional fixed
 * bytes, then the location text from GpsUtils. Once the list is complete, the length is written
 * big-endian over the first two bytes. ParseAckMessage drives MainActivity's static alarm state
 * directly, and the test alarm reuses the real alarm builder.
 */
package com.velneza.panicbuttonhd.aletprotocol;

import android.location.Location;

import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.model.Protocol;
import com.velneza.panicbuttonhd.utils.CharUtil;
import com.velneza.panicbuttonhd.utils.GpsUtils;

import java.util.ArrayList;

public class AletProtocol implements Protocol {

    /**
     * Callers get null here, not an empty array.
     */
    public byte[] PingMessage(String TCID){
        return null;
    }

    public byte[] AlarmMessage(Location location, String TCID,boolean EmergencyButton){
        ArrayList<Byte> alarmMessage = new ArrayList<>();
        // Indices 0 and 1 are placeholders; both are overwritten with the total length after every
        // byte is appended.
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x2D));
        alarmMessage.add(Byte.valueOf((byte) 0x1E));
        // getBytes uses the platform default charset, so a non-ASCII character in the TCID adds
        // more than one byte.
        byte[] imei = TCID.getBytes();
        for(byte n : imei){
            alarmMessage.add(n);
        }
        alarmMessage.add(Byte.valueOf((byte) 0x25));
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x06));
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        // Two extra bytes only when EmergencyButton is true, which raises the length field by two.
        if(EmergencyButton) {
            alarmMessage.add(Byte.valueOf((byte) 0x1E));
            alarmMessage.add(Byte.valueOf((byte) 0x0));
        }
        byte[] loc = GpsUtils.createLocationMessage(location).getBytes();
        for(byte n : loc){
            alarmMessage.add(n);
        }
        // The length counts every byte, including the two length bytes. Example: a 15-byte TCID,
        // no emergency flag and 30 location bytes give 3+15+4+30 = 52, written as 0x00, 0x34. Any
        // bits above 65535 are dropped by the mask.
        int length = alarmMessage.size();
        alarmMessage.set(0,Byte.valueOf((byte) ((length >> 8) & 0xFF)));
        alarmMessage.set(1,Byte.valueOf((byte) (length & 0xFF)));
        return CharUtil.ListByteToByte(alarmMessage);
    }

    public byte[] EndTrackMessage(Location location, String TCID){
        ArrayList<Byte> alarmMessage = new ArrayList<>();
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x2D));
        alarmMessage.add(Byte.valueOf((byte) 0x37));
        byte[] imei = TCID.getBytes();
        for(byte n : imei){
            alarmMessage.add(n);
        }
        // Six fixed bytes follow the TCID here, against four in AlarmMessage, and there is no
        // emergency option.
        alarmMessage.add(Byte.valueOf((byte) 0x35));
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x16));
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x3E));
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        byte[] loc = GpsUtils.createLocationMessage(location).getBytes();
        for(byte n : loc){
            alarmMessage.add(n);
        }
        int length = alarmMessage.size();
        alarmMessage.set(0,Byte.valueOf((byte) ((length >> 8) & 0xFF)));
        alarmMessage.set(1,Byte.valueOf((byte) (length & 0xFF)));
        return CharUtil.ListByteToByte(alarmMessage);
    }

    /**
     * Gives the same bytes as AlarmMessage for the same arguments.
     */
    public byte[] AlarmTestMessage(Location location,String TCID,boolean EmergencyButton){
        return AlarmMessage(location,TCID,EmergencyButton);
    }


    /**
     * Needs at least two chars, or indexing throws. The two checks are separate, but both cannot
     * match because they test different first chars.
     */
    public void ParseAckMessage(char[] buffer){
        if((buffer[0] == 'O') &&
                (buffer[1] == '.')){
            MainActivity.showAlarm();
        }

        if((buffer[0] == 0x0E) &&
                (buffer[1] == 'N')){
            // Clears the retry flag and cancels the shared timer, which must be non-null by this
            // point.
            MainActivity.isTryToSendAlarm = false;
            MainActivity.tryingSendTimer.cancel();

            if(MainActivity.isNeedShowNotExistsAlarm){
                MainActivity.isNeedShowNotExistsAlarm = false;
            }
        }

    }

    public byte[] CoordMessage(Location location,String TCID){
        ArrayList<Byte> alarmMessage = new ArrayList<>();
        alarmMessage.add(Byte.valueOf((byte) 0x0));
        alarmMessage.add(Byte.valueOf((byte) 0x2D));
        // The type byte is the first byte of "G", and no fixed bytes follow the TCID.
        alarmMessage.add(Byte.valueOf(("G".getBytes()[0])));
        byte[] imei = TCID.getBytes();
        for(byte n : imei){
            alarmMessage.add(n);
        }
        byte[] loc = GpsUtils.createLocationMessage(location).getBytes();
        for(byte n : loc){
            alarmMessage.add(n);
        }
        int length = alarmMessage.size();
        alarmMessage.set(0,Byte.valueOf((byte) ((length >> 8) & 0xFF)));
        alarmMessage.set(1,Byte.valueOf((byte) (length & 0xFF)));
        return CharUtil.ListByteToByte(alarmMessage);
    }

    public byte[] OnConnectMessage(String TCID){
        return null;
    }

}
