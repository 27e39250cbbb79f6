/*
 * Builds encrypted keyfob advertisements through Keyfob and checks what SearchBLEDevice reads from
 * them with the app's AES key. It covers the decoded payload, which comes back as all zeros when
 * the record fails to decode. It also covers the button state taken from the state bytes, the SOS
 * and remove-pairing patterns, the raw-to-volts conversion and the low-battery flag that works
 * from the saved voltage.
 */
package com.velneza.panicbuttonhd.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.Keyfob;
import com.velneza.panicbuttonhd.utils.CryptoHelper;

import org.junit.Test;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** The decode rules that pairing and the keyfob alarm rest on. */
public class SearchBLEDeviceTest extends AppTest {
    static final String MAC = "00:11:22:33:44:55";

    /**
     * Builds an SOS-named advertisement encrypted with the app's built-in key; the tests vary only
     * the four state bytes and the raw voltage.
     */
    private static ScanResult fob(byte[] state, int voltageRaw) {
        return Keyfob.advertisement(MAC, Keyfob.SOS_NAME, CryptoHelper.AES_key, state, voltageRaw);
    }

    private static byte[] record(ScanResult result) {
        return result.getScanRecord().getBytes();
    }

    @Test
    public void badChecksumOrWrongKeyDecodesToZeros() {
        // A plain payload from four state bytes, raw voltage 100 and one further byte; a good
        // record must decode back to exactly these bytes.
        byte[] plain = Keyfob.plain(new byte[]{(byte) 0xA1, 0, 0, 0}, 100, (byte) 0x3C);
        byte[] good = record(Keyfob.advertisement(MAC, -60, Keyfob.SOS_NAME, Keyfob.encrypt(plain, CryptoHelper.AES_key)));
        assertArrayEquals(plain, SearchBLEDevice.decodeRecord(good, CryptoHelper.getSecretKey(CryptoHelper.AES_key)));

        // Changing byte 8 after the payload is built puts it out of step with its checksum, so
        // decodeRecord returns zeros as long as the whole record, not a partial payload.
        plain[8]++;
        byte[] badCrc = record(Keyfob.advertisement(MAC, -60, Keyfob.SOS_NAME, Keyfob.encrypt(plain, CryptoHelper.AES_key)));
        assertArrayEquals(new byte[badCrc.length], SearchBLEDevice.decodeRecord(badCrc, CryptoHelper.getSecretKey(CryptoHelper.AES_key)));

        // A key derived from other input also gives all zeros for the record that decoded
        // correctly above.
        byte[] otherKey = CryptoHelper.generateNewKey(new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[good.length], SearchBLEDevice.decodeRecord(good, CryptoHelper.getSecretKey(otherKey)));
    }

    @Test
    public void keyStatesAndVoltage() {
        // A state byte of 0xA4 comes back unchanged, while Keyfob.SOS in the same slot comes back
        // as 0xFF.
        assertEquals((byte) 0xA4, new SearchBLEDevice(fob(new byte[]{0, 0, (byte) 0xA4, 0}, 100)).isBtnPress(app));
        assertEquals((byte) 0xFF, new SearchBLEDevice(fob(new byte[]{0, 0, Keyfob.SOS, 0}, 100)).isBtnPress(app));

        assertTrue(SearchBLEDevice.isSosButtonPress(fob(new byte[]{0, 0, Keyfob.SOS, 0}, 100), app));
        // The SOS code surrounded by 0xA1, 0xA2 and 0xA8 is a remove-pairing request and not an
        // SOS press; the SOS code with zeros around it is the reverse.
        byte[] removePairing = {(byte) 0xA1, (byte) 0xA2, Keyfob.SOS, (byte) 0xA8};
        assertFalse(SearchBLEDevice.isSosButtonPress(fob(removePairing, 100), app));
        assertTrue(SearchBLEDevice.isRemovePaired(fob(removePairing, 100), app));
        assertFalse(SearchBLEDevice.isRemovePaired(fob(new byte[]{0, 0, Keyfob.SOS, 0}, 100), app));

        // Raw voltage is little-endian: 0x0150 = 336 gives 11.156 V, rounded to 11.2.
        assertEquals(3.3, SearchBLEDevice.voltage(fob(new byte[4], 100), app), 1e-9);
        assertEquals(11.2, SearchBLEDevice.voltage(fob(new byte[4], 0x0150), app), 1e-9);

        // The low-battery warning needs a reading under 2.7 V; 0 means none.
        DefaultSettings.getInstance().saveBLEDeviceVoltage(app, 0);
        assertFalse(SearchBLEDevice.isNeedShowLowReplaceBat(app));
        // Exactly 2.7 V gives no warning either, so the limit is strict.
        DefaultSettings.getInstance().saveBLEDeviceVoltage(app, 2.7);
        assertFalse(SearchBLEDevice.isNeedShowLowReplaceBat(app));
    }
}
