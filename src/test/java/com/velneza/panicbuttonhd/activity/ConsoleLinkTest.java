package com.velneza.panicbuttonhd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;

import org.junit.Test;

import java.time.Duration;

/** The alarm over a real TCP link on 127.0.0.1. */
public class ConsoleLinkTest extends AppTest {

    /**
     * Returns the resource id the drawable was inflated from, which tells which button image is
     * showing.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The toolbar background must be a ColorDrawable; any other drawable fails the cast.
     */
    private static int toolbarColor(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void versionFromTheConsoleEnablesTheButton() throws Exception {
        MainActivity activity = linked(52);
        View button = activity.findViewById(R.id.panicUpView);

        // The version answer arrives over the socket, so the state is polled rather than read
        // once.
        assertTrue(waitFor(button::isEnabled));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.warningText).getVisibility());
        assertEquals(R.drawable.enable_btn, image(button));
    }

    @Test
    public void olderConsoleLeavesTheButtonDisabled() throws Exception {
        MainActivity activity = linked(51);

        // The older version puts the incompatible text in panicText, and the button stays
        // disabled.
        assertTrue(waitFor(() -> text(activity, R.id.panicText).equals(activity.getString(R.string.phoenix_hd_incompatible))));
        assertFalse(activity.findViewById(R.id.panicUpView).isEnabled());
    }

    @Test
    public void noVersionReplyWithinSevenSecondsShowsIncompatible() throws Exception {
        console();
        MainActivity activity = launch();
        pass(Duration.ofSeconds(5));
        // The version request is seen by 5 s after launch.
        assertNotNull(await("AT+GTVER:Version"));
        waitFor(() -> text(activity, R.id.panicText).equals(activity.getString(R.string.check_version)));
        // The ping at 10 s finds the link up again while the request is pending.
        pass(Duration.ofSeconds(5));
        await("+RESP:PING");
        // The pause lets the ping answer reach the app before idle() runs what that answer posted.
        Thread.sleep(200);
        idle();

        // At 12 s after launch, at least seven seconds have passed since the request seen by 5 s,
        // so the reply timeout has run out.
        pass(Duration.ofSeconds(2));

        // Unlike the older-version case, the timeout shows its message in warningText.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningText).getVisibility());
        assertEquals(activity.getString(R.string.phoenix_hd_incompatible), text(activity, R.id.warningText));
        assertFalse(activity.findViewById(R.id.panicUpView).isEnabled());
    }

    @Test
    public void heldButtonSendsTheAlarmAndTheConsoleDrivesTheScreen() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);
        String name = DefaultSettings.getInstance().getDeviceId();

        // Three seconds is the shortest hold that sends; the 2.9 s hold below sends nothing.
        hold(button, Duration.ofSeconds(3));

        String alarm = await("+RESP:GTSOS");
        // No fix yet: the position fields are zeros.
        assertTrue(alarm, alarm.startsWith("P7" + name + "+RESP:GTSOS," + name + ",1,0,0,1,0.00,0.00,0.00,0.00,0.000000,0.000000,"));
        // The sending text stays on screen until the console answers.
        assertEquals(activity.getString(R.string.sendingAlarm), text(activity, R.id.panicText));

        // This GTTRI line from the console switches the app into alarm mode, and the app
        // acknowledges it with +ACK:GTTRI.
        console.send("AT+GTTRI=" + name + ",0000,0000,1,30,0001");
        assertTrue(waitFor(() -> MainActivity.isInAlarmMode));
        assertNotNull(await("+ACK:GTTRI"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ripple_content).getVisibility());
        assertEquals(activity.getColor(R.color.colorActiveToolbar), toolbarColor(activity));
        assertEquals(R.drawable.alarm_btn, image(button));
        assertEquals(activity.getString(R.string.positioning_accuracy) + " 10" + activity.getString(R.string.metr), text(activity, R.id.info_text));
        // The vibrator must be running the alarm pattern that MainActivity exposes.
        assertArrayEquals(MainActivity.vibrateAlarmPattern, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // GTRTO is answered with a +RESP:GTRTL line.
        console.send("AT+GTRTO=" + name + ",0003");
        assertNotNull(await("+RESP:GTRTL"));

        // The same command with other fields takes the app out of alarm mode and restores the
        // enabled button, the hidden ripple and the inactive toolbar colour.
        console.send("AT+GTTRI=" + name + ",0000,0000,1,43200,0002");
        assertTrue(waitFor(() -> !MainActivity.isInAlarmMode));
        assertEquals(R.drawable.enable_btn, image(button));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ripple_content).getVisibility());
        assertEquals(activity.getColor(R.color.colorInactiveToolbar), toolbarColor(activity));
    }

    @Test
    public void releasingBeforeThreeSecondsSendsNothing() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);

        hold(button, Duration.ofMillis(2900));
        // The extra 3 s covers a full hold time after the release, so a late send would still show
        // up.
        pass(Duration.ofSeconds(3));

        assertNull(await(1000, "+RESP:GTSOS"));
        assertEquals(R.drawable.enable_btn, image(button));
    }

    @Test
    public void holdCancelledBySystemOrReleasedOfflineSendsNothing() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);

        // The system cancels the touch, as when the screen starts scrolling.
        touch(button, MotionEvent.ACTION_DOWN);
        pass(Duration.ofSeconds(1));
        touch(button, MotionEvent.ACTION_CANCEL);
        pass(Duration.ofSeconds(3));
        // No alarm follows the cancel, even 3 s later.
        assertNull(await(500, "+RESP:GTSOS"));

        // The network drops during the hold, then the button is released.
        touch(button, MotionEvent.ACTION_DOWN);
        pass(Duration.ofSeconds(1));
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on there is no active network.
        shadowOf(network).setActiveNetworkInfo(null);
        touch(button, MotionEvent.ACTION_UP);
        pass(Duration.ofSeconds(3));
        assertNull(await(500, "+RESP:GTSOS"));
    }

    @Test
    public void holdOutlivingTheLinkSendsNothing() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);

        touch(button, MotionEvent.ACTION_DOWN);
        pass(Duration.ofSeconds(1));
        // The service's ping reports the link lost: the button is disabled and gets no release.
        MainActivity.updateConnectedStatus(false);
        touch(button, MotionEvent.ACTION_UP);
        pass(Duration.ofSeconds(3));

        assertNull(await(500, "+RESP:GTSOS"));
    }

    @Test
    public void unansweredAlarmIsResentEveryThreeSecondsAndTheLinkReopenedAfterTheFourth() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);
        // Start the hold between the connection checks at 15 s and 30 s after the start.
        pass(Duration.ofSeconds(8));
        hold(button, Duration.ofSeconds(3));
        assertNotNull(await("+RESP:GTSOS"));

        for (int resend = 1; resend <= 3; resend++) {
            pass(Duration.ofSeconds(3));
            assertNotNull("resend " + resend, await("+RESP:GTSOS"));
        }
        // All three resends reuse the first connection.
        assertEquals(1, console.connections.get());

        pass(Duration.ofSeconds(3));
        assertNotNull("resend 4", await("+RESP:GTSOS"));
        // The fourth resend makes the app reconnect, so the console counts a second connection,
        // and the try counter is back at zero.
        assertTrue(waitFor(() -> console.connections.get() == 2));
        assertEquals(0, MainActivity.currCntTrying);
    }

    @Test
    public void consoleLineWithFewerThanFiveFieldsChangesNothing() throws Exception {
        MainActivity activity = linked(52);
        waitFor(activity.findViewById(R.id.panicUpView)::isEnabled);

        // This line has four fields after the command name, one fewer than the five needed.
        console.send("AT+GTTRI=X,0000,0000,30");
        console.send("AT+GTRTO=X,0003");

        // await returns the first line that matches either tag. The GTTRI line was sent first, so
        // receiving GTRTL means the short GTTRI was not acknowledged, and alarm mode stays off.
        assertTrue(await("+ACK:GTTRI", "+RESP:GTRTL").contains("+RESP:GTRTL"));
        assertFalse(MainActivity.isInAlarmMode);
    }

    @Test
    public void testModeSendsTestAlarmsAndShowsTheTestScreen() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);

        // The menu item turns on test mode at once, and the screen changes after idle().
        shadowOf(activity).clickMenuItem(R.id.action_check_alarm_btn);
        assertTrue(DefaultSettings.isTestMode);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endTestingLink).getVisibility());
        assertEquals(R.drawable.enable_test_btn, image(button));
        assertEquals(activity.getString(R.string.test_btn_text), text(activity, R.id.info_text));

        hold(button, Duration.ofSeconds(3));
        // In test mode a held button sends GTTESTSOS instead of GTSOS.
        assertNotNull(await("+RESP:GTTESTSOS"));
        // Once the console accepts the test alarm, alarm mode follows with the test images and
        // colours.
        consoleAccepts();
        assertTrue(waitFor(() -> MainActivity.isInAlarmMode));
        assertEquals(R.drawable.alarm_test_btn, image(button));
        assertEquals(activity.getColor(R.color.colorActiveTestToolbar), toolbarColor(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showOnMapLink).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testAlarmReceiveText).getVisibility());

        // Ending the test clears both test mode and alarm mode and restores the normal button.
        activity.findViewById(R.id.endTestingLink).performClick();
        idle();
        assertFalse(DefaultSettings.isTestMode);
        assertFalse(MainActivity.isInAlarmMode);
        assertEquals(R.drawable.enable_btn, image(button));
    }

    @Test
    public void backLeavesTestModeAndItsUnansweredTestAlarm() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);
        shadowOf(activity).clickMenuItem(R.id.action_check_alarm_btn);
        idle();
        hold(button, Duration.ofSeconds(3));
        assertNotNull(await("+RESP:GTTESTSOS"));

        // What onResume does in test mode, when the user comes back to the app.
        activity.onBackPressed();
        idle();

        // Back leaves test mode and hides the end-test link.
        assertFalse(DefaultSettings.isTestMode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.endTestingLink).getVisibility());
        pass(Duration.ofSeconds(3));
        // The pending test alarm is dropped as well, so no resend of either kind comes in the next
        // 3 s.
        assertNull(await(1000, "+RESP:GTSOS", "+RESP:GTTESTSOS"));
    }

    @Test
    public void purchaseResultReconnectsAndMalformedPayloadIsOnlyLogged() throws Exception {
        MainActivity activity = linked(52);

        // Request code 1001 with RESULT_OK is sent twice: the first payload is not JSON, the
        // second is.
        activity.onActivityResult(1001, MainActivity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        activity.onActivityResult(1001, MainActivity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro\"}"));

        assertTrue(waitFor(() -> console.connections.get() == 2));
        Thread.sleep(300);
        // The two results lead to exactly one reconnect, and the count still holds after a short
        // wait.
        assertEquals(2, console.connections.get());
    }
}
