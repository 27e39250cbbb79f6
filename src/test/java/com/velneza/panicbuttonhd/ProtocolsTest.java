/*
 * Builds GT300, Alet and Wialon packets from one fixed location and compares them with literal
 * text or patterns. It then feeds acknowledgement strings to the parsers and checks MainActivity's
 * static alarm flags and its screen. GT300 and Alet packets start with a two-byte length, so their
 * bodies are compared from offset 2; Wialon packets are plain text lines ending in CRLF. Fields
 * built from the current time are matched by regular expressions, and the rest are matched
 * exactly.
 */
package com.velneza.panicbuttonhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.TextView;

import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.aletprotocol.AletProtocol;
import com.velneza.panicbuttonhd.gt300protocol.Gt300Protocol;
import com.velneza.panicbuttonhd.utils.GpsUtils;
import com.velneza.panicbuttonhd.wialonprotocol.WialonProtocol;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** The packets of the three protocols and what their acknowledgements do to MainActivity. */
public class ProtocolsTest extends AppTest {

    /**
     * Each value has a known place in the expected packets: speed 2.5 and bearing 180 appear as
     * 2.50 and 180.00 in GT300, and as 2.5 and 180.0 in Alet.
     */
    private static Location fix() {
        Location location = new Location("gps");
        location.setLatitude(55.05);
        location.setLongitude(-37.5);
        location.setSpeed(2.5f);
        location.setBearing(180f);
        location.setAltitude(120);
        location.setAccuracy(8f);
        location.setTime(1700000000000L); // 2023-11-14 22:13:20 UTC
        return location;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so binary bytes cannot shift or break the
     * comparison.
     */
    private static String text(byte[] packet, int from) {
        return new String(packet, from, packet.length - from, StandardCharsets.ISO_8859_1);
    }

    /**
     * Big-endian unsigned length from the first two bytes, so 0x01 0x2C gives 300; the tests
     * expect it to equal the whole packet length, prefix included.
     */
    private static int length(byte[] packet) {
        return ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
    }

    @Test
    public void gt300FramesEveryMessageWithItsLengthAndName() {
        Gt300Protocol protocol = new Gt300Protocol();
        // Longitude comes before latitude here, and the fix time appears in UTC as yyyyMMddHHmmss.
        String fields = ",1,0,0,1,2.50,180.00,120.00,8.00,-37.500000,55.050000,20231114221320,0460,0000,18d8,6141,00,11F0,0102070202";

        byte[][] packets = {protocol.AlarmMessage(fix(), "ABC", false), protocol.AlarmTestMessage(fix(), "ABC", false),
                protocol.EndTrackMessage(fix(), "ABC"), protocol.CoordMessage(fix(), "ABC")};
        String[] tags = {"+RESP:GTSOS", "+RESP:GTTESTSOS", "+RESP:GTRTL", "+RESP:GTTRI"};
        for (int i = 0; i < packets.length; i++) {
            assertEquals(packets[i].length, length(packets[i]));
            assertEquals("P7ABC" + tags[i] + ",ABC" + fields, text(packets[i], 2));
        }
        assertEquals("P7ABC+RESP:PING,ABC", text(protocol.PingMessage("ABC"), 2));
        assertEquals("P7ABCAT+GTVER:Version,ABC", text(protocol.GetPultVersionMessage("ABC"), 2));
        // The timestamp in this acknowledgement does not come from the fix, so only its 14 digits
        // are checked.
        assertTrue(text(protocol.TrackerAckGTTRI("ABC"), 2).matches("P7ABC\\+ACK:GTTRI,ABC,0000,\\d{14},0,0102070202"));
        // GT300 sends nothing on connect.
        assertNull(protocol.OnConnectMessage("ABC"));
    }

    @Test
    public void aletFramesCarryTheirLengthTypeAndLocationText() {
        AletProtocol protocol = new AletProtocol();
        String location = GpsUtils.createLocationMessage(fix());
        // The fields are time, latitude, longitude, speed, bearing and accuracy, each followed by
        // a semicolon.
        assertEquals("20231114221320;55.050000;-37.500000;2.5;180.0;8.0;", location);

        byte[] alarm = protocol.AlarmMessage(fix(), "ABC", false);
        // The emergency variant inserts two extra bytes before the location text, which moves that
        // text from offset 10 to 12.
        byte[] emergency = protocol.AlarmMessage(fix(), "ABC", true);
        // With no location every field of the location text is empty, so only the six separators
        // remain.
        byte[] end = protocol.EndTrackMessage(null, "ABC");
        byte[] coord = protocol.CoordMessage(fix(), "ABC");

        assertArrayEquals(new byte[]{0x1E, 'A', 'B', 'C', 0x25, 0, 0x06, 0}, Arrays.copyOfRange(alarm, 2, 10));
        assertEquals(location, text(alarm, 10));
        assertArrayEquals(new byte[]{0x1E, 0}, Arrays.copyOfRange(emergency, 10, 12));
        assertEquals(location, text(emergency, 12));
        assertArrayEquals(new byte[]{0x37, 'A', 'B', 'C', 0x35, 0, 0x16, 0, 0x3E, 0}, Arrays.copyOfRange(end, 2, 12));
        assertEquals(";;;;;;", text(end, 12));
        assertEquals("GABC" + location, text(coord, 2));
        for (byte[] packet : new byte[][]{alarm, emergency, end, coord}) {
            assertEquals(packet.length, length(packet));
        }
        // In Alet the test alarm is byte for byte the same as the normal alarm.
        assertArrayEquals(alarm, protocol.AlarmTestMessage(fix(), "ABC", false));
    }

    @Test
    public void wialonPacketsAndCoordinates() {
        WialonProtocol protocol = new WialonProtocol();
        assertEquals("#L#ABC;NA\r\n", new String(protocol.OnConnectMessage("ABC")));
        assertEquals("#P#\r\n", new String(protocol.PingMessage("ABC")));
        // Coordinates use degrees and minutes: 55.05 is 55 degrees plus 0.05 × 60 = 3 minutes,
        // giving 5503.00000 N; the longitude -37.5 gets three degree digits, 03730.00000, and its
        // sign gives W.
        assertTrue(new String(protocol.AlarmMessage(fix(), "ABC", false))
                .matches("#D#\\d{6};\\d{6};5503\\.00000;N;03730\\.00000;W;2\\.5;180\\.0;120\\.0;NA;NA;0;0;;NA;SOS:1:1\r\n"));
        // With no location every position field is NA, but the two six-digit time fields are still
        // filled.
        assertTrue(new String(protocol.CoordMessage(null, "ABC")).matches("#SD#\\d{6};\\d{6};NA;NA;NA;NA;NA;NA;NA;NA\r\n"));

        assertEquals("5503.00000;N;", WialonProtocol.CalcCoordValue(55.05, false));
        assertEquals("3730.00000;S;", WialonProtocol.CalcCoordValue(-37.5, false));
        // true marks a longitude, so the sign picks E or W instead of N or S; 181 is out of range
        // and becomes NA.
        assertEquals("NA;E;", WialonProtocol.CalcCoordValue(181, true));
        // Parsing reverses this: 37 degrees plus 30/60 gives 37.5, and W (or S) negates, so
        // "5503.00000" with W gives -55.05.
        assertEquals(37.5, WialonProtocol.ParseCoord("3730.0", "N"), 1e-9);
        assertEquals(-55.05, WialonProtocol.ParseCoord("5503.00000", "W"), 1e-9);
        // NA yields null rather than a number.
        assertNull(WialonProtocol.ParseCoord("NA", "N"));
    }

    @Test
    public void acknowledgementsDriveMainActivity() throws Exception {
        console();
        MainActivity activity = launch();
        TextView panicText = activity.findViewById(R.id.panicText);

        // Each parse is followed by idle() so that work posted to the main looper runs before the
        // flag is read.
        new AletProtocol().ParseAckMessage("O.".toCharArray());
        idle();
        assertTrue(MainActivity.isInAlarmMode);

        new WialonProtocol().ParseAckMessage("#AD#0".toCharArray());
        idle();
        assertFalse(MainActivity.isInAlarmMode);

        // A trailing CRLF does not stop the answer from being recognised.
        new WialonProtocol().ParseAckMessage("#AD#1\r\n".toCharArray());
        idle();
        assertTrue(MainActivity.isInAlarmMode);

        new WialonProtocol().ParseAckMessage("#AL#0".toCharArray());
        // This is read without idle(), so the text is already set when ParseAckMessage returns.
        assertEquals(activity.getString(R.string.server_notavailable), panicText.getText().toString());
    }

    @Test
    public void aletNoAlarmAnswerStopsTheResends() throws Exception {
        console();
        launch();
        // The flags and the timer are set as they are while an alarm send is still unconfirmed.
        MainActivity.isInAlarmMode = false;
        MainActivity.isTryToSendAlarm = true;
        MainActivity.tryingSendTimer.start();

        new AletProtocol().ParseAckMessage(new char[]{0x0E, 'N'});
        // Four seconds is past the three-second resend interval, so a resend would have reached
        // the console had the answer not stopped it.
        pass(Duration.ofSeconds(4));

        assertFalse(MainActivity.isTryToSendAlarm);
        assertFalse(MainActivity.isNeedShowNotExistsAlarm);
        assertNull(await(500, "+RESP:GTSOS"));
    }
}
