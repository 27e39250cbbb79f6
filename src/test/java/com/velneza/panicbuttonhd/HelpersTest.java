/*
 * Checks three helpers on their own: the tracker lookup's fallback for types it does not hold, the
 * Base64 encoder and decoder against fixed strings, and the adapter that turns scanned keyfob
 * advertisements into list rows. The adapter test builds its devices from Keyfob advertisements,
 * so the row values it checks are read back out of parsed scan records.
 */
package com.velneza.panicbuttonhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velneza.panicbuttonhd.adapters.DeviceListAdapter;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;
import com.velneza.panicbuttonhd.model.TrackerType;
import com.velneza.panicbuttonhd.utils.TrackerHelper;
import com.velneza.panicbuttonhd.yandexlbs.Base64;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The tracker list, Base64 and the device list adapter. */
public class HelpersTest extends AppTest {

    @Test
    public void trackerLookupFallsBackToUnknown() {
        // getInstance runs before the static lookups, and the assertions expect neither WIALON nor
        // GPSPLANET to be found.
        TrackerHelper.getInstance();

        assertEquals(TrackerType.UNKNOWN, TrackerHelper.GetTracker(TrackerType.WIALON).type());
        // GetName returns the given default when the type is not found.
        assertEquals("default", TrackerHelper.GetName(TrackerType.UNKNOWN, "default"));
        assertEquals("default", TrackerHelper.GetName(TrackerType.GPSPLANET, "default"));
    }

    @Test
    public void base64RoundTripsWithEachPaddingAndDecodeSkipsOtherCharacters() {
        // Lengths 3, 4 and 5 leave 0, 1 and 2 bytes over a multiple of three, so the encodings end
        // with no padding, "==" and "=".
        String[] plain = {"abc", "abcd", "abcde"};
        String[] encoded = {"YWJj", "YWJjZA==", "YWJjZGU="};
        for (int i = 0; i < plain.length; i++) {
            byte[] bytes = plain[i].getBytes(StandardCharsets.US_ASCII);
            assertEquals(encoded[i], Base64.encode(bytes));
            assertArrayEquals(bytes, Base64.decode(encoded[i]));
        }
        // The space and newline are skipped, and nothing after the padding adds bytes, so the
        // result is the same "abcd" as above.
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), Base64.decode("YW Jj\nZA==<YWJj"));
    }

    @Test
    public void deviceListShowsOneRowPerDevice() {
        ArrayList<SearchBLEDevice> devices = new ArrayList<>();
        devices.add(new SearchBLEDevice(Keyfob.advertisement("00:11:22:33:44:55", -60, Keyfob.AMULET_NAME, new byte[16])));
        devices.add(new SearchBLEDevice(Keyfob.advertisement("00:11:22:33:44:66", -75, Keyfob.SOS_NAME, new byte[16])));
        DeviceListAdapter adapter = new DeviceListAdapter(app, devices);

        assertEquals(2, adapter.getCount());
        // Position 1 is the second device; with no view to reuse, the row is inflated against the
        // given parent.
        View row = adapter.getView(1, null, new FrameLayout(app));
        // The RSSI is shown as plain signed text.
        assertEquals("-75", ((TextView) row.findViewById(R.id.deviceRssi)).getText().toString());
        assertEquals(Keyfob.SOS_NAME, ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        assertEquals("00:11:22:33:44:66", ((TextView) row.findViewById(R.id.deviceAddress)).getText().toString());
    }
}
