package com.velneza.panicbuttonhd.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES and CRC helpers for the keyfob's advertisements.
 */
public class CryptoHelper {

    /**
     * Key of a keyfob that is not paired yet. The maker's factory key is not known here: this is a
     * plain placeholder (bytes 0x00 to 0x0F), so only fobs that use it decode.
     */
    public static byte[] AES_key = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
            0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F
    };

    /**
     * The key of a paired fob: the default key with the four bind bytes folded in, byte i XOR
     * bindKey[i % 4]. The same bind bytes always give the same key.
     */
    public static byte[] generateNewKey(byte[] bindKey) {
        byte[] key = AES_key.clone();
        for (int i = 0; i < key.length && bindKey.length > 0; i++) {
            key[i] ^= bindKey[i % bindKey.length];
        }
        return key;
    }

    public static SecretKey getSecretKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] decryptMsgToByte(byte[] msg, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(msg);
    }

    /**
     * CRC-8/SMBUS (polynomial 0x07, initial value 0, no reflection, no final XOR) over the first
     * len bytes.
     */
    public static byte CRC8(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
