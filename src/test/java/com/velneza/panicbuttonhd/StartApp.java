package com.velneza.panicbuttonhd;

import android.view.View;
import android.widget.TextView;

import com.velneza.panicbuttonhd.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

/**
 * The start, not a test: launches the app in Robolectric the way Android would, against
 * the console at 127.0.0.1:${console.port}, and prints the main screen as it changes for
 * ${start.seconds} seconds. See README.
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        pointAt(Integer.getInteger("console.port", 5050));
        MainActivity activity = launch();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        String last = "";
        while (System.currentTimeMillis() < end) {
            pass(Duration.ofMillis(100));
            Thread.sleep(100);
            String state = "warning: " + shown(activity, R.id.warningText)
                    + " | text: " + ((TextView) activity.findViewById(R.id.panicText)).getText()
                    + " | info: " + shown(activity, R.id.info_text)
                    + " | button " + (activity.findViewById(R.id.panicUpView).isEnabled() ? "enabled" : "disabled")
                    + (MainActivity.isInAlarmMode ? " | ALARM" : "");
            if (!state.equals(last)) {
                System.out.println(state);
                last = state;
            }
        }
    }

    private static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }
}
