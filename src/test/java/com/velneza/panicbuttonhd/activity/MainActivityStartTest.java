package com.velneza.panicbuttonhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.PanicButtonService;
import com.velneza.panicbuttonhd.R;

import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;

public class MainActivityStartTest extends AppTest {

    @Test
    public void startsServiceAndShowsNoConnectionWhileNoConsoleAnswers() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);

        MainActivity activity = launch();

        assertEquals(PanicButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(MainActivity.panicButtonService);
        assertNotNull(MainActivity.sendPingTimer);

        pass(Duration.ofSeconds(5));
        TextView warning = activity.findViewById(R.id.warningText);
        assertTrue(waitFor(() -> warning.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.no_connection), warning.getText().toString());
        assertFalse(activity.findViewById(R.id.panicUpView).isEnabled());
    }
}
