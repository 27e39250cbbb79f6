/*
 * Wraps one Bluetooth LE scan result and reads button, battery and timer state from its encrypted
 * advertisement. Each decoding method fetches the AES key from DefaultSettings, runs the raw
 * record through decodeRecord and picks bytes at fixed offsets: 0 to 3 for key states, 4 and 5 for
 * voltage, 7 for getTimeOutOff and 8 for the CRC. decodeRecord returns an all-zero array whenever
 * parsing, decryption or the CRC check fails, so callers see a failed decode as zeros. Nothing is
 * cached, so each call decrypts the record again.
 */
package com.velneza.panicbuttonhd.model;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.utils.AppUtils;
import com.velneza.panicbuttonhd.utils.BLEHelper;
import com.velneza.panicbuttonhd.utils.CharUtil;
import com.velneza.panicbuttonhd.utils.CryptoHelper;

import java.util.Arrays;

import javax.crypto.SecretKey;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SearchBLEDevice {
    public static String DEVICE_NAME = "AMULET_BLE";
    public static String DEVICE_SOS_NAME = "AMULET_SOS_BLE";
    private ScanResult _scanResult;

    /**
     * _searchTimestamp and _isActive stay null unless the three-argument constructor or the setter
     * sets them.
     */
    private Long _searchTimestamp;
    private Boolean _isActive;

    /**
     * Null until setName is called, and getDeviceType needs it set first.
     */
    private String _name;
    public SearchBLEDevice(ScanResult sr) {
        _scanResult = sr;
    }

    public SearchBLEDevice(Long timestamp, Boolean isActive, ScanResult sr)
    {
        this._searchTimestamp = timestamp;
        this._isActive = isActive;
        _scanResult = sr;
    }

    public Long getSearchTimestamp() {
        return _searchTimestamp;
    }

    public void setSearchTimestamp(Long timestamp) {this._searchTimestamp = timestamp;}

    public ScanResult getScanResult()
    {
        return  _scanResult;
    }

    public void setScanResult(ScanResult sr)
    {
        _scanResult = sr;
    }

    // fill private params
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * An empty name gives AMULET; a name containing AMULET_SOS_BLE anywhere gives AMULET_SOS; any
     * other name gives AMULET.
     */
    public BLEDeviceType getDeviceType()
    {
        if(this._name.isEmpty())
        {
            //If not set name then we think that common device type
            return BLEDeviceType.AMULET;
        }

        // if we find SOS - tag - try to parse data
        if(this._name.contains(DEVICE_SOS_NAME ))
        {
            return BLEDeviceType.AMULET_SOS;
        } else {
            return BLEDeviceType.AMULET;
        }
    }

    public static boolean isCRCSuccess()
    {
        return false;
    }

    /**
     * A null scan result gives an empty array; otherwise the first four decoded bytes, zero-padded
     * by copyOfRange if the decoded record is shorter.
     */
    public byte[] getCurrKeyStateArray(Context context)
    {
        if(this._scanResult == null)
            return new byte[0];

        byte[] rec = this._scanResult.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        return Arrays.copyOfRange(decArr, 0, 4);
    }

    /**
     * Scans the key-state bytes in order and returns the first that equals 0xA1, 0xA2, 0xA4 or
     * 0xA8; for example {00, A4, A2, 00} returns A4. With no match, including the empty array from
     * a null scan result, it returns (byte)255, which reads as -1.
     */
    public byte isBtnPress(Context context)
    {
        byte[] currKeyState = this.getCurrKeyStateArray(context);

        String currKeyStateStr = CharUtil.byteArrayToHex(currKeyState);
        Log.d("isBtnPress", currKeyStateStr);
        for(int i = 0; i < currKeyState.length; i++)
        {
            if(currKeyState[i] == (byte)(0xA1))
            {
                // {A1, A2, A4, A8}
                return currKeyState[i];
            }
            if(currKeyState[i] == (byte)(0xA2))
            {
                return currKeyState[i];
            }
            if(currKeyState[i] == (byte)(0xA4))
            {
                return currKeyState[i];
            }
            if(currKeyState[i] == (byte)(0xA8))
            {
                return currKeyState[i];
            }
        }

        return (byte) 255;
    }

    /**
     * True when any decoded byte is nonzero; failed decodes come back all zero, so they give
     * false, and a real all-zero record would give false as well.
     */
    public boolean isDecodeCorrect(Context context)
    {
        if(this._scanResult == null)
            return false;
        byte[] rec = this._scanResult.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        for(int i = 0; i < decArr.length;i++)
        {
            if(Byte.valueOf(decArr[i]) != 0)
                return true;
        }
        return false;
    }

    /**
     * Byte 7 of the decoded record, or 0xFF with no scan result; a failed decode of a record of
     * eight or more bytes gives 0.
     */
    public byte getTimeOutOff(Context context)
    {
        if(this._scanResult == null)
            return (byte) 0xFF;
        byte[] rec = this._scanResult.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        return decArr[7];
    }

    /**
     * Copies the first seven raw bytes into a 23-byte buffer, takes the BLEHelper.ParseRecord
     * entry under key -1, drops its first two bytes and its last byte, and decrypts the rest. The
     * decrypted bytes follow the header in the buffer, then CRC8 runs over the first 14 buffer
     * bytes (header plus decrypted bytes 0 to 6) and must equal decrypted byte 8. Example: a
     * 20-byte payload leaves bytes 2 to 18, which is 17 bytes, to decrypt.
     */
    public static byte[] decodeRecord(byte[] rec, SecretKey secretKey)
    {
        byte [] decryptedRecord;
        // The failure result is sized to the raw record, so its length varies with the input.
        byte[] zeros = new byte[rec.length];
        Arrays.fill(zeros, (byte)0x00);
        // 01C0 1201 06 0BFF E006 1E0A 19 0FFF 0068 0000 00D3 2CC7 1010 1010 1010 1011 E0
        //0123 4567 89 1011 1213 1415 16 1718 1920 2122 2324
        //Overall buffer: 01 1C0 120106 0BFF E006 1E0A 19
        //Header (07 bytes): 0FFF 00 68 0000 00 {D32CC710 1010 101C B061 84} {BD C616 A8 E879 46 26}
        //Encrypted data: {E338 9FB2 9CDF 520F 2345 6AC7 60C7 C9F0}
        try
        {
            // Any exception here, including decrypted data longer than 16 bytes overrunning the
            // buffer, is caught and ends in the zeros result.
            byte [] beaconHeader= new byte [23];
            byte [] header = Arrays.copyOfRange(rec, 0, 7);
            for(int i = 0; i < header.length; i++)
            {
                beaconHeader[i] = header[i];
            }

            SparseArray scanRecord= BLEHelper.ParseRecord(rec);
            // payload is null when the parsed record has no entry under -1; a null payload, or one
            // of four bytes or fewer, falls through to zeros.
            byte[] payload =(byte[])scanRecord.get(-1);
            byte[] encryptedMsg;
            //Check min message length (including type tag and length
            if(payload != null && payload.length > 4)
            {
                //Strip tag and length
                encryptedMsg= Arrays.copyOfRange(payload, 2, payload.length - 1);

                decryptedRecord = CryptoHelper.decryptMsgToByte(encryptedMsg, secretKey);

                //Concatenate header & response
                for(int i = 0; i < decryptedRecord.length; i++)
                {
                    beaconHeader[i + header.length] = decryptedRecord[i];
                }

                byte crc8;
                //Calculate CRC8 checksum for header & request
                crc8 = CryptoHelper.CRC8(beaconHeader, 14);

                //If checksum match - return beacon data
                if(decryptedRecord[8] == crc8)
                    return decryptedRecord;
                else
                    return zeros;
            }
        } catch(Exception ex)
        {
        }
        return zeros;
    }

    /**
     * A null result, or a decoded record under four bytes, gives 0.0. Otherwise bytes 5 and 4, in
     * that order, go to AppUtils.bytesToDouble and the result is scaled by 0.033203125; a raw
     * value of 100 gives 3.3203125 before AppUtils.toPrecision with precision 1.
     */
    public static double voltage(ScanResult result, Context context)
    {
        if(result == null)
            return 0.0;
        byte[] rec = result.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        if(decArr.length < 4)
            return 0.00;

        byte[] sourceVoltage = new byte[2];
        sourceVoltage[0] = decArr[5];
        sourceVoltage[1] = decArr[4];
        double source = AppUtils.bytesToDouble(sourceVoltage);
        double voltage = source * 0.033203125;
        voltage = AppUtils.toPrecision(voltage,1);
        return voltage;
    }

    /**
     * True when byte 2 is 0xC4 and bytes 0, 1 and 3 are not A1, A2 and A8 respectively. Example:
     * {00,00,C4,00} is true, while {A1,A2,C4,A8} is false and matches isRemovePaired instead. A
     * failed decode gives zeros, so the result is false.
     */
    public static boolean isSosButtonPress(ScanResult result, Context context)
    {
        if(result == null)
            return false;
        byte[] rec = result.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        String res = CharUtil.byteArrayToHex(decArr);
        Log.d("GATT", res);
        return (decArr[2] == (byte)0xC4 && (decArr[0] != (byte)0xA1) && (decArr[1] != (byte)0xA2) && (decArr[3] != (byte)0xA8));
    }

    /**
     * True when bytes 0, 1 and 3 are A1, A2 and A8 and byte 2 is C4 or A4; with byte 2 at C4, this
     * case and isSosButtonPress exclude each other.
     */
    public static boolean isRemovePaired(ScanResult result, Context context)
    {
        if(result == null)
            return false;
        byte[] rec = result.getScanRecord().getBytes();
        SecretKey secretKey = CryptoHelper.getSecretKey(DefaultSettings.getInstance().getBLEDeviceAESKey(context));
        byte[] decArr = SearchBLEDevice.decodeRecord(rec, secretKey);
        String res = CharUtil.byteArrayToHex(decArr);
        Log.d("GATT", res);
        return ((decArr[2] == (byte)0xC4 || decArr[2] == (byte)0xA4) && (decArr[0] == (byte)0xA1) && (decArr[1] == (byte)0xA2) && (decArr[3] == (byte)0xA8));
    }

    /**
     * Reads the stored voltage, not a fresh scan; values of 0.0 or below are excluded, so only
     * readings strictly between 0 and MIN_BLE_VOLTAGE return true.
     */
    public static boolean isNeedShowLowReplaceBat(Context context)
    {
        double realVoltage = DefaultSettings.getInstance().getBLEDeviceVoltage(context);
        return (realVoltage < DefaultSettings.MIN_BLE_VOLTAGE && realVoltage > 0.0);
    }
}
