/*
 * Drives the main panic-button screen: once location permissions are settled it starts and binds
 * PanicButtonService, then lets the user hold a button for three seconds to send an alarm through
 * that service. Tracker text is fed to the static parseReadedBytes, which moves the UI between the
 * alarm state (panicTextAlarmedHand) and the normal state (panicTextDefaultHand) through showAlarm
 * and showNormal. Because those entry points are static, views, timers, preferences and the bound
 * service live in static fields that onCreate, initApp and the ServiceConnection must fill before
 * any of them run. Several CountDownTimers resend the alarm, ping the service every five seconds,
 * wait for a version reply and poll for a lost server connection. Test mode, toggled by
 * changeAppMode, reuses the same flow with different colours, images and menu locking.
 */
package com.velneza.panicbuttonhd.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.MapFragment;
import com.velneza.panicbuttonhd.PanicButtonService;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.fragments.BLESearchFragment;
import com.velneza.panicbuttonhd.fragments.PermissionFragment;
import com.velneza.panicbuttonhd.interfaces.IBLECheckResult;
import com.velneza.panicbuttonhd.interfaces.IBLESearchResultListener;
import com.velneza.panicbuttonhd.interfaces.IMapListener;
import com.velneza.panicbuttonhd.interfaces.IPermissionFragmentListener;
import com.velneza.panicbuttonhd.interfaces.PositionListener;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.AppUtils;
import com.velneza.panicbuttonhd.utils.ScreenLock;
import com.velneza.panicbuttonhd.view.RippleBackground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PositionListener, IMapListener, IPermissionFragmentListener, IBLECheckResult {
    private static final long GET_DATA_INTERVAL = 1000L;
    /**
     * Resend limit for tryingSendTimer. The check is currCntTrying <= TRYING_CNT, so counts 0 to 3
     * each allow a resend; the fourth expiry raises the count to 4, resends, and in the same
     * onFinish also reconnects and resets the count to 0.
     */
    private final int TRYING_CNT = 3;
    /**
     * Prefix that parseReadedBytes searches for, compared case-insensitively, to recognise the
     * messages whose fifth comma-separated field selects alarm or cancel.
     */
    public final static String TRACKERTestHeader = "AT+GTTRI=";
    /**
     * Number of resends since the last reset. It is reset to 0 by both UI-state handlers, by the
     * reconnect branch of tryingSendTimer and by the connection checker once the server is
     * reachable again.
     */
    static int currCntTrying = 0;

    /**
     * Set to true only by panicTextAlarmedHand and to false only by panicTextDefaultHand. While
     * true, the panic button ignores touches and tryingSendTimer stops resending.
     */
    public static boolean isInAlarmMode = false;
    /**
     * True from the moment an alarm is sent until either UI-state handler runs. The connection
     * checker reads it to decide whether a send must be retried after a reconnect.
     */
    public static boolean isTryToSendAlarm = false;
    /**
     * Filled by onServiceConnected and cleared by onServiceDisconnected. Static so the static
     * parsing and UI methods can reach it, which is why many of them test for null first.
     */
    public static PanicButtonService panicButtonService;
    public static Vibrator vibe;
    static SharedPreferences sharedPref;
    static SharedPreferences defPref;
    static ConnectivityManager cm;
    /**
     * Set to the activity itself in onCreate; the static methods cast it back to MainActivity to
     * reach the action bar, so they must not run before onCreate.
     */
    static Context _context;
    /**
     * Created in initApp, so it is null until initApp has run at least once.
     */
    public static CountDownTimer tryingSendTimer;
    public static CountDownTimer sendPingTimer;
    /**
     * The connection check that StartCheckConnectTimer started last, and its Timer.
     */
    static CountDownTimer lastCheckConnectedCntDown;
    static Timer lastCheckConnectionTimer;

    private static Toolbar mTopToolbar;
    private static ImageView panicUpView;
    private static ProgressBar progressBar;
    private static TextView panicText;
    private static TextView warningText;
    private static ImageView toolbar_logo;
    private static TextView info_text;
    private static TextView info_text_keyfob;
    private static RippleBackground rippleBackground;
    private static MenuItem addBLEDeviceMenu;
    private static MenuItem settingMenu;
    private static MenuItem appModeMenu;
    private static TextView showOnMapLink;
    private static TextView testAlarmReceiveText;
    private static TextView toolbarDescription;
    private static TextView endTestingLink;

    /**
     * Combines isOnline() with the service's own report in updateConnectedStatus; a device that is
     * online but not connected to the server counts as disconnected.
     */
    static boolean isConnectedToServer = false;

    /**
     * Image list and position that the run Runnable wraps around; index returns to 0 once it
     * equals images.length.
     */
    static int[] images = { R.drawable.disconnected, R.drawable.grey_state };
    static int index = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * loads this class. Carries the run Runnable that showAlarm schedules and showNormal and Exit
     * remove.
     */
    static Handler hand = new Handler();
    /**
     * Android vibration pattern: the first value is the initial delay, then on and off times
     * alternate, so this is wait 500 ms, vibrate 200 ms, wait 500 ms, vibrate 200 ms. showAlarm
     * plays it once with repeat index -1.
     */
    public static long[] vibrateAlarmPattern = {500, 200, 500, 200};
    /**
     * Seven-second version watchdog. updateConnectedStatus starts it after requesting the version;
     * a GTVER reply at or above the minimum cancels it; if no acceptable reply cancels it in time,
     * onFinish shows the incompatibility warning and disables sending.
     */
    static CountDownTimer checkVersionTimer = new CountDownTimer(7000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            cancel();
            String incompatibleVer = _context.getString(R.string.phoenix_hd_incompatible);

            showWarning(incompatibleVer);
            DisableSend();
        }
    };

    /**
     * Three-second hold timer for the panic button, started on ACTION_DOWN and cancelled on
     * ACTION_UP or ACTION_CANCEL; only a full hold reaches onFinish and sends the alarm.
     */
    CountDownTimer countDownTimer;
    /**
     * Tracks whether mConnection is bound, so that startServiceAndGPS does not bind twice and
     * onStop unbinds only after a successful bind.
     */
    boolean mBounded;
    private TextView elecorNameText;
    private MapFragment mapFragment;
    ScreenLock screenLock;

    TelephonyManager tm = null;
    String imei = "";
    int sdkVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Guard for initApp. startPermissionFragment clears it on every resume, so the guard only
     * stops repeats inside one permission pass, and onStart uses it to decide whether to rebind.
     */
    boolean isInitApp = false;
    /**
     * Request code that onRequestPermissionsResult matches to tell this activity's permission
     * requests from any others.
     */
    final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 199988;
    private boolean isScan = true;

    WifiManager wifiManager;
    public static boolean isNeedShowNotExistsAlarm = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mTopToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTopToolbar.setBackgroundColor(getResources().getColor(R.color.colorInactiveToolbar));
        setSupportActionBar(mTopToolbar);

        // get default shared preferences
        _context = this;
        // The default preferences hold the user settings read here, such as lock_screen_mode,
        // isUseVibro, isUsePhTracker and the stored BLE device address.
        defPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref = getSharedPreferences("panicButtonPref", Context.MODE_PRIVATE);
        screenLock = new ScreenLock(getWindow());

        DefaultSettings.getInstance().setMainActivity(this);
        toolbar_logo = (ImageView) findViewById(R.id.toolbar_logo);
        warningText = (TextView) findViewById(R.id.warningText);
        info_text = (TextView) findViewById(R.id.info_text);
        info_text_keyfob = (TextView) findViewById(R.id.info_text_keyfob);
        rippleBackground = (RippleBackground) findViewById(R.id.ripple_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        showOnMapLink = (TextView) findViewById(R.id.showOnMapLink);
        testAlarmReceiveText = (TextView) findViewById(R.id.testAlarmReceiveText);
        toolbarDescription = (TextView) findViewById(R.id.toolbar_description);
        endTestingLink = (TextView) findViewById(R.id.endTestingLink);

        // Before API 23 permissions are granted at install time, so no permission dialogs are
        // needed before the service and timers start.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            initApp();
        }

        showOnMapLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (final View v){

                // mapFragment is only created in onServiceConnected, so before the service binds
                // this click does nothing. The fragment replaces mainLayout and is added to the
                // back stack, so going back returns to the button screen.
                if(mapFragment != null){
                    mapFragment.updateLocation(panicButtonService.getLastPosition());

                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, mapFragment).addToBackStack(null).commit();
                }

                return;
            }
        });

        endTestingLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (final View v) {

                // Clears the BLE alarm flag so onResume will not show the alarm again.
                // changeAppMode flips isTestMode, so it is called only while test mode is on,
                // which turns it off.
                DefaultSettings.getInstance().setBLEAlarm(false);

                if(DefaultSettings.isTestMode) {
                    changeAppMode();
                }

            }
        });


        // Posts a low-battery notification when SearchBLEDevice reports the fob battery needs
        // replacing.
        if(SearchBLEDevice.isNeedShowLowReplaceBat(_context)){

            Notification.Builder notification = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification_icon2)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.battery_charge) + " - " + getResources().getString(R.string.need_replace));

            // From API 26 a notification must name an existing channel or it is not shown, so the
            // "panicbtn" channel is created first; creating a channel that already exists with the
            // same ID is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String channelID = "panicbtn";

                NotificationChannel channel = new NotificationChannel(
                        channelID,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW);

                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);

                manager.createNotificationChannel(channel);
                notification.setChannelId(channelID);
            }

            NotificationManager manager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Always uses id 0, so each repeated post replaces the previous battery notification
            // instead of adding another.
            manager2.notify(0,notification.build());
        }
    }

    public void startServiceAndGPS() {

        if (!mBounded) {
            initAppService();
        }

        StartConnection();
        turnGPSOn();
    }


    private void initApp(){

        if(isInitApp) {
            return;
        }

        isInitApp = true;

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        elecorNameText = (TextView) findViewById(R.id.elecorNameText);
        elecorNameText.setVisibility(DefaultSettings.IsElenorApp ? View.VISIBLE : View.GONE);

        panicText = (TextView) findViewById(R.id.panicText);
        panicText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        startServiceAndGPS();

        // Ticks every 10 ms over 3000 ms. The progress is the elapsed time: with 2500 ms left, p =
        // 500. The label shows (remaining + 1000) / 1000 seconds, so 2500 ms shows 3, 1000 ms
        // shows 2 and 999 ms shows 1; it never shows 0 while counting.
        countDownTimer = new CountDownTimer(3000, 10) {
            @Override
            public void onTick(long milliseconds) {
                int p = -((int) milliseconds - 3000);
                progressBar.setProgress(p);
                panicText.setVisibility(View.VISIBLE);
                panicText.setText(getString(R.string.keep) + ": " + Long.toString((milliseconds + 1000) / 1000) + " " + getString(R.string.sec) + ".");
            }

            @Override
            public void onFinish() {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);
                // Reached only after a full three-second hold; releasing earlier cancels this
                // timer in the touch listener. A button disabled during the hold gets no release,
                // so it sends nothing.
                if (panicUpView.isEnabled()) {
                    startAlarmMode(true);
                }
            }
        };

        // Resend timer. Every 3 s without a confirmed alarm it sends the start command again.
        // startAlarmMode starts it, panicTextAlarmedHand, DisableSend and changeAppMode cancel it,
        // and onFinish restarts it itself, so it repeats until one of those cancels it.
        tryingSendTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long milliseconds) {
            }

            @Override
            public void onFinish() {
                if(!isInAlarmMode && currCntTrying <= TRYING_CNT) {
                    currCntTrying++;

                    panicButtonService.sendStart(false, DefaultSettings.isTestMode);
                    isTryToSendAlarm = true;

                    tryingSendTimer.start();
                } else {

                    if(defPref.getBoolean("isUsePhTracker", false)) {

                        Boolean isAlarmPhTrackerMode = DefaultSettings.getInstance().isAlarmPhTrackerMode;
                    }

                }


                // Runs after the branch above in the same onFinish. Once the count has passed
                // TRYING_CNT it asks the service to reconnect, resets the count and restarts the
                // 3-second cycle.
                if(!isInAlarmMode && currCntTrying > TRYING_CNT) {

                    panicButtonService.reconnect();
                    currCntTrying = 0;

                    tryingSendTimer.cancel();
                    tryingSendTimer.start();
                }

            }
        };

        // Five-second keep-alive. onFinish asks the service for its connection state and then
        // restarts itself, so it repeats for as long as the process runs.
        sendPingTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long milliseconds) {
            }

            @Override
            public void onFinish() {
                sendPingTimer.cancel();

                if (panicButtonService != null) {
                    panicButtonService.isConnected();
                }

                sendPingTimer.start();
            }
        };

        sendPingTimer.start();

        panicUpView = (ImageView) findViewById(R.id.panicUpView);
        // Touches do nothing while in alarm mode, and a hold cannot start offline. ACTION_DOWN
        // tints the progress bar for the current mode and starts the hold timer, and ACTION_UP or
        // ACTION_CANCEL, online or not, cancels it and restores the idle image. Returning true for
        // every event keeps the ACTION_UP arriving here.
        panicUpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInAlarmMode) {
                    if (isOnline()) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            Drawable progressImg = progressBar.getProgressDrawable();

                            int colorActionState = DefaultSettings.isTestMode ? getResources().getColor(R.color.colorTestProgressBar) : getResources().getColor(R.color.colorProgressBar);
                            DrawableCompat.setTint(progressImg, colorActionState);
                            progressBar.setVisibility(View.VISIBLE);
                            countDownTimer.start();
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        panicUpView.setImageResource(DefaultSettings.isTestMode ? R.drawable.enable_test_btn : R.drawable.enable_btn);
                        panicText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        countDownTimer.cancel();
                    }
                }
                return true;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            DefaultSettings.getInstance().setPultVersion(-1);
            panicButtonService.Disconnect();
            panicButtonService.stopPositionUpdates();
            processStopService();
        } catch (Exception e) {

        }

    }

    private void startAlarmMode(Boolean fromPress) {
        // Sends the start command and restarts the resend timer, so the first resend comes 3 s
        // later unless panicTextAlarmedHand cancels the timer first. In test mode the mode
        // switches are disabled until the alarm is confirmed or a warning appears.
        panicText.setText(getString(R.string.sendingAlarm));

        if(appModeMenu != null && DefaultSettings.isTestMode) {
            appModeMenu.setEnabled(false);
            endTestingLink.setEnabled(false);
        }

        panicButtonService.sendStart(false, DefaultSettings.isTestMode);

        isTryToSendAlarm = true;
        tryingSendTimer.cancel();
        tryingSendTimer.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.main, menu);

        appModeMenu = menu.getItem(0);
        addBLEDeviceMenu = menu.getItem(1);
        settingMenu = menu.getItem(2);

        updateUIBLEMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(mapFragment != null){
            getSupportFragmentManager().beginTransaction().remove(mapFragment).addToBackStack(null).commit();
        }

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(getApplicationContext(), DefaultSettings.IsElenorApp ? SettingsElecorActivity.class : SettingsActivity.class);
            startActivity(settingsActivity);
            return true;
        }

        if(id == R.id.action_keyfob) {
            // On a non-null result, the chosen device address replaces any stored one under
            // BLE_DEVICE_KEY and scanning restarts. Because the key is now non-empty,
            // updateUIBLEMenu hides the add-device item; a null result leaves everything
            // unchanged.
            BLESearchFragment bleSearchFragment = new BLESearchFragment(new IBLESearchResultListener() {
                @Override
                public void onResult(ScanResult scanResult) {
                    if(scanResult != null) {

                        SharedPreferences.Editor edit = defPref.edit();
                        edit.remove(SettingsActivity.BLE_DEVICE_KEY);
                        edit.putString(SettingsActivity.BLE_DEVICE_KEY, scanResult.getDevice().getAddress());
                        edit.commit();

                        BLEService.getInstance().startScan(getApplicationContext());

                        updateUIBLEMenu();
                    }

                }
            });
            bleSearchFragment.show(getFragmentManager(),BLESearchFragment.TAG);

            return true;
        }

        if(id == R.id.action_check_alarm_btn) {
            changeAppMode();
            return true;
        }

        if (id == R.id.action_exit) {
            Exit();
        }

        // Any item not handled above, Exit included, is still reported as consumed.
        return true;
    }

    private void StartConnection() {

        processStartService();
        StartCheckConnectTimer(15000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For request 1001 it reads RESPONSE_CODE and INAPP_PURCHASE_DATA. On RESULT_OK the
        // purchase JSON is parsed for productId and the service reconnects; a malformed payload is
        // only logged, and then no reconnect happens.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    if (panicButtonService != null) {
                        panicButtonService.reconnect();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void Exit() {
        // Stops the blink Runnable, clears the BLE alarm flag, cancels resends, stops position
        // updates and stops the service before finishing. Unbinding still happens in onStop.
        hand.removeCallbacks(run);
        DefaultSettings.getInstance().setBLEAlarm(false);

        if (tryingSendTimer != null) tryingSendTimer.cancel();

        if (panicButtonService != null) panicButtonService.stopPositionUpdates();
        processStopService();
        finish();
    }

    private void turnGPSOn() {
        // Reads the legacy allowed-providers setting. If it is null nothing happens; if it lacks
        // "gps" a dialog that cannot be dismissed by tapping outside offers to open the location
        // settings screen.
        String provider = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider != null) {
            if (!provider.contains("gps")) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle(_context.getString(R.string.gpsIsDisabled));
                builder.setMessage(_context.getString(R.string.enableGpsLocator))
                        .setCancelable(false)
                        .setPositiveButton(_context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                MainActivity.this.startActivity(intent1);
                            }
                        })
                        .setNegativeButton(_context.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


    private void changeAppMode() {
        // The title is chosen before the flag flips, so it always names the mode the next tap
        // switches to: while in normal mode it shows check_alarm_btn, while in test mode app_name.
        // showNormal then redraws the idle screen for the new mode.
        appModeMenu.setTitle(getString(DefaultSettings.isTestMode ? R.string.check_alarm_btn : R.string.app_name));

        DefaultSettings.isTestMode = !DefaultSettings.isTestMode;
        endTestingLink.setVisibility(DefaultSettings.isTestMode ? View.VISIBLE : View.INVISIBLE);

        // An unconfirmed alarm of the other mode is not resent as one of this mode.
        if (tryingSendTimer != null) tryingSendTimer.cancel();

        showNormal();
    }

    private void turnGPSOff() {
        // When gps appears in the allowed-providers setting, sends a broadcast with category
        // ALTERNATIVE and data "3" to the system settings widget provider.
        String provider = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("gps")) { //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    private void initAppService() {
        // Bind to PanicButtonService
        Intent intent = new Intent(getApplicationContext(), PanicButtonService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(isInitApp) {
            initAppService();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back moves the whole task to the background instead of finishing, so the activity, its
        // timers and the service stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (panicButtonService != null) {
            panicButtonService.reconnect();
        }


        if (defPref.getBoolean("lock_screen_mode", false)) {
            screenLock.Start();
        } else {
            screenLock.Stop();
        }

        if (DefaultSettings.isTestMode) {
            onBackPressed();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            startPermissionFragment();
        }


        updateUIBLEMenu();
        Log.d("isBLEAlarm",String.valueOf(DefaultSettings.getInstance().isBLEAlarm()));
        if(DefaultSettings.getInstance().isBLEAlarm()) {

            if(!AppUtils.isMyServiceRunning(PanicButtonService.class,getApplicationContext())) {
                initAppService();
            }

            Log.d("isBLEAlarm","need show alarm");

            new CountDownTimer(1500, 1000){
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);

                    showAlarm();
                }
            }.start();



            // Cleared at once, not in the timer, so a second resume inside the 1.5-second delay
            // does not schedule a second alarm display.
            DefaultSettings.getInstance().setBLEAlarm(false);
        }

    }

    private void updateUIBLEMenu() {
        // The add-device item is shown only while no BLE device address is stored; the menu may
        // not be created yet, hence the null check.
        if(addBLEDeviceMenu != null) {
            addBLEDeviceMenu.setVisible(defPref.getString(SettingsActivity.BLE_DEVICE_KEY, "").isEmpty());
        }

    }

    // Services and connections
    ServiceConnection mConnection = new ServiceConnection() {

        // Called only when the service is lost unexpectedly; clears the flag and the static
        // reference so later code sees no service.
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            panicButtonService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only holds for a same-process binding through LocalBinder. The service then
            // gets this activity as position listener, the device ID and permission to send, and
            // mapFragment is created from its last known position.
            mBounded = true;
            PanicButtonService.LocalBinder mLocalBinder = (PanicButtonService.LocalBinder) service;
            panicButtonService = mLocalBinder.getServerInstance();
            if (panicButtonService != null) {
                imei = DefaultSettings.getInstance().getDeviceId();

                panicButtonService.setPositionOuterListener(MainActivity.this);
                panicButtonService.setImei(imei);
                panicButtonService.isCanSend = true;
                mapFragment = MapFragment.newInstance(panicButtonService.getLastPosition(), MainActivity.this);
            }
        }
    };

    public void processStartService() {
        // Started as well as bound, so the service keeps running while the activity is stopped and
        // unbound.
        startService(new Intent(getApplicationContext(), PanicButtonService.class));
    }

    public void processStopService() {
        stopService(new Intent(getApplicationContext(), PanicButtonService.class));
    }

    public static void showNormal() {

        hand.removeCallbacks(run);

        Message message = new Message();
        String msg = _context.getString(R.string.clickForAlarm);
        message.obj = msg;

        panicTextDefaultHand.sendMessage(message);

        panicUpView.setEnabled(true);
    }

    public static void parseReadedBytes(char[] buffer) {

        if (MainActivity.panicButtonService == null) return;

        if (buffer.length >= 2) {

            String cleanString = new String(buffer);

            if (cleanString.toLowerCase().contains(TRACKERTestHeader.toLowerCase())) {

                String[] parts = cleanString.split("\\,");

                // Any matching message with at least five fields is acknowledged, even when field
                // 4 is neither value and the UI stays unchanged.
                if (parts.length > 4) {
                    if (parts[4].equalsIgnoreCase("30")) {
                        showAlarm();
                        panicButtonService.showNotification(true);
                    } else if (parts[4].equalsIgnoreCase("43200")) { // SOS alarm cancel
                        showNormal();
                        panicButtonService.showNotification(false);

                        if (panicButtonService != null)
                            panicButtonService.stopPositionUpdates();
                    }

                    panicButtonService.sendTrackerAckGTTRI();
                }

            } else if (cleanString.toLowerCase().contains("AT+GTRTO".toLowerCase())) {

                if (panicButtonService != null) {
                    panicButtonService.sendTrackerAckGTRTL();
                }

            } else if (cleanString.toLowerCase().contains("+RESP:GTVER".toLowerCase())) {
                // Field 1 of the version reply is the number, as in "+RESP:GTVER,5" giving 5.
                // Below the minimum sending stays disabled; at or above it the watchdog is
                // cancelled and the normal screen returns. A missing or non-numeric field is only
                // printed, and the still-running watchdog then shows the warning after 7 s.
                String[] splittedCs = cleanString.split(",");

                try {
                    int tVersion = Integer.parseInt(splittedCs[1]);
                    DefaultSettings.getInstance().setPultVersion(tVersion);

                    if(tVersion < DefaultSettings.getInstance().PHOENIX_VERSION_HD_MIN) {
                        panicText.setText(R.string.phoenix_hd_incompatible);

                        DisableSend();
                    } else {
                        checkVersionTimer.cancel();
                        showNormal();
                        hideWarning();
                    }
                } catch (Exception e) {
                    System.out.println("Could not parse " + e);
                }
            }
        }
    }

    private static void DisableSend() {

        if(panicButtonService != null) {
            panicButtonService.isCanSend = false;
        }

        ((MainActivity)_context).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(_context.getResources().getColor(R.color.colorInactiveToolbar)));

        panicUpView.setImageResource(R.drawable.disable_btn);
        panicUpView.setEnabled(false);

        rippleBackground.stopRippleAnimation();
        rippleBackground.setVisibility(View.INVISIBLE);
        tryingSendTimer.cancel();
    }

    public static void showAlarm() {
        // Static so the BLE flow and the parser can trigger it. It posts to panicTextAlarmedHand,
        // restarts the one-second blink Runnable and, when isUseVibro is on (default true), plays
        // the pattern once. Any exception, such as vibe still being null before initApp, is only
        // logged.
        try {
            Message message = new Message();
            String msg = _context.getString(R.string.sendedAlarm);
            message.obj = msg;

            Log.d("isBLEAlarm","panicTextAlarmedHand.sendMessage");
            panicTextAlarmedHand.sendMessage(message);

            hand.removeCallbacks(run);
            hand.postDelayed(run, 1000);

            if (defPref.getBoolean("isUseVibro",true)) {
                vibe.cancel();
                vibe.vibrate(vibrateAlarmPattern, -1);
            }
        } catch(Exception e) {
            Log.d("isBLEAlarm",e.getMessage());
        }
    }

    // handler for switching to the alarm state
    static Handler panicTextAlarmedHand = new Handler() {
        // Switches the screen to the alarm state: starts the ripple in the mode's colour, sets
        // isInAlarmMode, shows the fixed 10 m accuracy text outside test mode and colours the
        // toolbar. Cancelling tryingSendTimer here is what ends the resends once the alarm is
        // confirmed.
        public void handleMessage(Message msg) {
            panicText.setVisibility(View.INVISIBLE);

            rippleBackground.setRippleColor(DefaultSettings.isTestMode ? R.color.colorTestProgressBar : R.color.colorProgressBar);

            rippleBackground.setVisibility(View.VISIBLE);
            rippleBackground.startRippleAnimation();
            Log.d("isBLEAlarm","startRippleAnimation");
            isInAlarmMode = true;
            isTryToSendAlarm = false;

            info_text_keyfob.setText("");
            if(DefaultSettings.isTestMode) {
                info_text.setText("");
            } else{
                info_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_point, 0, 0, 0);
                info_text.setText(_context.getResources().getString(R.string.positioning_accuracy) + " " + 10 + _context.getResources().getString(R.string.metr));
            }
            panicUpView.setImageResource(DefaultSettings.isTestMode ? R.drawable.alarm_test_btn : R.drawable.alarm_btn);

            ((MainActivity)_context).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(_context.getResources().getColor(DefaultSettings.isTestMode ? R.color.colorActiveTestToolbar : R.color.colorActiveToolbar)));

            if(panicButtonService != null) {
                // The service may keep sending only for a real alarm; in test mode sending stays
                // off.
                panicButtonService.isCanSend = !DefaultSettings.isTestMode;
            }

            currCntTrying = 0;
            if(DefaultSettings.isTestMode) {
                showOnMapLink.setVisibility(View.VISIBLE);
                testAlarmReceiveText.setVisibility(View.VISIBLE);
            }

            tryingSendTimer.cancel();


            // A real alarm locks settings and mode switching until showNormal runs; a test alarm
            // keeps the way out of test mode available.
            if(!DefaultSettings.isTestMode) {
                if(settingMenu != null) settingMenu.setEnabled(false);
                if(appModeMenu != null) appModeMenu.setEnabled(false);
                endTestingLink.setEnabled(false);

            } else {
                if(appModeMenu != null) appModeMenu.setEnabled(true);
                endTestingLink.setEnabled(true);
            }
        }
    };

    // handler for the switching default labels
    static Handler panicTextDefaultHand = new Handler() {
        public void handleMessage(Message msg) {
            // Restores the idle screen for the current mode: stops the ripple, clears both alarm
            // flags, shows the press-and-hold hints and the inactive toolbar, turns sending off,
            // resets the resend count and unlocks all menus.
            rippleBackground.stopRippleAnimation();
            rippleBackground.setVisibility(View.INVISIBLE);
            panicText.setVisibility(View.INVISIBLE);
            isInAlarmMode = false;
            isTryToSendAlarm = false;

            info_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            info_text.setText(DefaultSettings.isTestMode ? R.string.test_btn_text : R.string.press_and_hold);
            info_text_keyfob.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            info_text_keyfob.setText(DefaultSettings.isTestMode ? R.string.test_keyfob_text : R.string.press_and_hold_keyfob);
            panicUpView.setImageResource(DefaultSettings.isTestMode ? R.drawable.enable_test_btn : R.drawable.enable_btn);

            ((MainActivity)_context).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(_context.getResources().getColor(R.color.colorInactiveToolbar)));

            if(panicButtonService != null) {
                panicButtonService.isCanSend = false;
            }

            currCntTrying = 0;

            showOnMapLink.setVisibility(View.INVISIBLE);
            testAlarmReceiveText.setVisibility(View.INVISIBLE);

            if(settingMenu != null) settingMenu.setEnabled(true);
            if(appModeMenu != null) appModeMenu.setEnabled(true);
            endTestingLink.setEnabled(true);
        }
    };

    /**
     * Reschedules itself every second and wraps index at images.length. It runs until showNormal
     * or Exit removes it; showAlarm removes it before posting it again, so only one copy is ever
     * queued.
     */
    static Runnable run = new Runnable() {
        @Override
        public void run() {
            if (index == images.length) {
                index = 0;
            }

            hand.postDelayed(run, 1000);
        }
    };


    @Override
    public void onBackPressed() {

        if(DefaultSettings.isTestMode) {
            changeAppMode();
        }

        showNormal();
    }

    public static void updateConnectedStatus(boolean connected) {
        // Called with the service's connection state. A no-connection label is replaced by the
        // sent-alarm text once the device is online again. Going offline cancels resends, and a
        // warning plus DisableSend follows whenever the server is unreachable. Exceptions, such as
        // timers not yet created, are swallowed.
        try {
            isConnectedToServer = MainActivity.isOnline() && connected;

            if (MainActivity.isOnline()) {

                if (panicText.getText().equals(_context.getString(R.string.no_connection)) && MainActivity.isInAlarmMode) {
                    panicText.setText(_context.getString(R.string.sendedAlarm));
                }
            } else {
                tryingSendTimer.cancel();
            }

            if (isConnectedToServer) {
                hideWarning();
            } else {
                showWarning(_context.getString(R.string.no_connection));
                DisableSend();
            }

            // A pult version of -1 means unknown: on connect the version is requested, sending
            // stays disabled and the 7-second watchdog starts; the version is 0 while the request
            // is pending, so the next pings do not restart the watchdog; a GTVER reply then
            // decides. On disconnect the version is reset to -1, so every reconnect checks it again.
            if(connected) {
                if(DefaultSettings.getInstance().getPultVersion() == -1) {
                    panicText.setText(R.string.check_version);
                    DisableSend();

                    panicButtonService.SendPultVersionRequest();
                    DefaultSettings.getInstance().setPultVersion(0);
                    checkVersionTimer.cancel();
                    checkVersionTimer.start();
                }
            } else {
                DefaultSettings.getInstance().setPultVersion(-1);
            }

        } catch(Exception e) {

        }
    }


    public static boolean isOnline() {

        if(cm == null) return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private static void showWarning(String text) {
        // Shows the logo and the warning text. In test mode the mode item is enabled and
        // endTestingLink is always enabled, so the user can still leave test mode while a warning
        // is shown.
        toolbar_logo.setVisibility(View.VISIBLE);
        warningText.setText(text);
        warningText.setVisibility(View.VISIBLE);

        if(appModeMenu != null && DefaultSettings.isTestMode) {
            appModeMenu.setEnabled(true);
        }
        endTestingLink.setEnabled(true);
    }

    private static void hideWarning() {
        // Hides the logo and the warning and, like showWarning, re-enables the way out of test
        // mode.
        toolbar_logo.setVisibility(View.GONE);
        warningText.setVisibility(View.INVISIBLE);

        if(appModeMenu != null && DefaultSettings.isTestMode) {
            appModeMenu.setEnabled(true);
        }
        endTestingLink.setEnabled(true);
    }

    private void StartCheckConnectTimer(int timerInSeconds) {
        // The value goes to CountDownTimer as milliseconds; StartConnection passes 15000, so the
        // first check is 15 s after start. The check that an earlier call started stops, so only
        // one check and one Timer thread run.
        if (lastCheckConnectedCntDown != null) {
            lastCheckConnectedCntDown.cancel();
            lastCheckConnectionTimer.cancel();
        }
        Timer checkConnectionTimer = new Timer();
        CountDownTimer checkConnectedCntDown = new CountDownTimer(timerInSeconds, 1000) {
            @Override
            public void onTick(long milliseconds) { }

            @Override
            public void onFinish() {
                // When disconnected, or connected while an alarm send is still pending, a task
                // runs at once and then every 2 s. It reconnects while online and disconnected;
                // once connected it restarts the resend cycle if a send is pending and cancels
                // itself. Otherwise the countdown restarts and checks again 15 s later.
                if (!isConnectedToServer || (isConnectedToServer && isTryToSendAlarm)) {

                    checkConnectionTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            if (MainActivity.isOnline() && !isConnectedToServer && panicButtonService != null) {
                                panicButtonService.reconnect();
                            }

                            if (isConnectedToServer) {

                                if (isTryToSendAlarm) {
                                    currCntTrying = 0;
                                    tryingSendTimer.cancel();
                                    tryingSendTimer.start();
                                }

                                checkConnectionTimer.cancel();
                            }

                        }
                    }, 0, 2000);
                } else {
                    start();
                }
            }
        }.start();

        lastCheckConnectionTimer = checkConnectionTimer;
        lastCheckConnectedCntDown = checkConnectedCntDown;
    }

    public static void showText(String tag, String message) {
        // Only the AL tag changes the screen: message 0 shows server not available and 01 shows
        // the password-check error, compared case-insensitively. AP, ASD and any other tag are
        // ignored.
        if (tag.equals("AL")) {
            if(message.equalsIgnoreCase("0")) {
                panicText.setText(_context.getString(R.string.server_notavailable));
            }
            if(message.equalsIgnoreCase("01")) {
                panicText.setText(_context.getString(R.string.error_check_pass));
            }
        } else if (tag.equals("AP")) {
        } else if (tag.equals("ASD")) {
        }
    }

    private void addAutoStartup() {

        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("exc", String.valueOf(e));
        }
    }

    private void startPermissionFragment() {
        // Clears isInitApp first, so the initApp call at the end of the permission flow runs again
        // on each resume.
        isInitApp = false;

        if (Build.VERSION.SDK_INT >= 23) {
            // Step one is shown only when neither fine nor coarse location is granted; from API 29
            // step two asks for background location. Once location is settled, from API 31 missing
            // Bluetooth permissions are requested; below 31 the BLE scan restarts. initApp then
            // runs.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                PermissionFragment permissionFragment = new PermissionFragment(getResources().getString(R.string.permission_text), getResources().getString(R.string.permission_text1), getResources().getString(R.string.next), PermissionFragment.STEP_ONE, this);
                permissionFragment.show(getSupportFragmentManager(), PermissionFragment.TAG);

            } else if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                PermissionFragment permissionFragment = new PermissionFragment(getResources().getString(R.string.permission_bg_text), getResources().getString(R.string.permission_bg_text1), getResources().getString(R.string.action_settings), PermissionFragment.STEP_TWO, MainActivity.this);
                permissionFragment.show(getSupportFragmentManager(), PermissionFragment.TAG);

            } else {
                if(Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

                        checkMarshMallow(false);

                    }
                } else {
                    BLEService.getInstance().stopScan(getApplicationContext());
                    BLEService.getInstance().checkBLEActiveAndScan(getApplicationContext(), this);
                }

                initApp();
            }
        }
    }

    private void checkMarshMallow(boolean isBgRequest) {
        // Collects every missing permission into permissions; requestPermission holds the names of
        // those with no rationale to show. Any missing entry leads to one requestPermissions call
        // whose answer comes back in onRequestPermissionsResult; only when nothing is missing does
        // initApp run here.
        List<String> requestPermission = new ArrayList<>();
        List<String> permissions = new ArrayList<String>();

        if(!isBgRequest) {

            if (!addPermission(permissions, Manifest.permission.INTERNET))
                requestPermission.add("INTERNET");

            if (!addPermission(permissions, Manifest.permission.ACCESS_COARSE_LOCATION))
                requestPermission.add("ACCESS_COARSE_LOCATION");

            if (!addPermission(permissions, Manifest.permission.ACCESS_FINE_LOCATION))
                requestPermission.add("ACCESS_FINE_LOCATION");

            if (!addPermission(permissions, Manifest.permission.VIBRATE))
                requestPermission.add("VIBRATE");

            if (!addPermission(permissions, Manifest.permission.ACCESS_NETWORK_STATE))
                requestPermission.add("ACCESS_NETWORK_STATE");

            if (!addPermission(permissions, Manifest.permission.WRITE_SETTINGS))
                requestPermission.add("WRITE_SETTINGS");

            if (!addPermission(permissions, Manifest.permission.RECEIVE_BOOT_COMPLETED))
                requestPermission.add("RECEIVE_BOOT_COMPLETED");

            if (Build.VERSION.SDK_INT >= 28 && !addPermission(permissions, Manifest.permission.FOREGROUND_SERVICE))
                requestPermission.add("FOREGROUND_SERVICE");

        } else {

            if (Build.VERSION.SDK_INT >= 29 && !addPermission(permissions, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                requestPermission.add("ACCESS_BACKGROUND_LOCATION");
        }


        if (Build.VERSION.SDK_INT >= 28 && !addPermission(permissions, Manifest.permission.RECEIVE_BOOT_COMPLETED))
            requestPermission.add("RECEIVE_BOOT_COMPLETED");

        if (Build.VERSION.SDK_INT >= 28 && !addPermission(permissions, Manifest.permission.BLUETOOTH))
            requestPermission.add("BLUETOOTH");

        if (Build.VERSION.SDK_INT >= 28 && !addPermission(permissions, Manifest.permission.BLUETOOTH_ADMIN))
            requestPermission.add("BLUETOOTH_ADMIN");

        if (Build.VERSION.SDK_INT >= 31 && !addPermission(permissions, Manifest.permission.BLUETOOTH_CONNECT))
            requestPermission.add("BLUETOOTH_CONNECT");

        if (Build.VERSION.SDK_INT >= 31 && !addPermission(permissions, Manifest.permission.BLUETOOTH_SCAN))
            requestPermission.add("BLUETOOTH_SCAN");

        if (permissions.size() > 0) {
            if (requestPermission.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

                return;
            }

            requestPermissions(permissions.toArray(new String[permissions.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);


            return;
        }

        initApp();
    }

    private boolean addPermission(List<String> permissionsList, String permission) {
        // Adds the permission to the list whenever it is missing. Returns true when it is granted
        // or a rationale should be shown, and false when it is missing with no rationale.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            try {
                if (shouldShowRequestPermissionRationale(permission))
                    return true;
            } catch (Exception e) {

            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if(requestCode==REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            Map<String, Integer> perms = new HashMap<String, Integer>();
            for(int i=0;i<permissions.length;i++){
                perms.put(permissions[i], grantResults[i]);
            }


            if (perms.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    perms.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initApp();
            } else if (Build.VERSION.SDK_INT >= 29 && perms.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                    perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initApp();
            }

            if(Build.VERSION.SDK_INT >= 31) {
                if (perms.containsKey(Manifest.permission.BLUETOOTH_CONNECT) &&
                        perms.containsKey(Manifest.permission.BLUETOOTH_SCAN)) {

                    if (perms.get(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {

                        BLEService.getInstance().stopScan(getApplicationContext());
                        BLEService.getInstance().checkBLEActiveAndScan(getApplicationContext(), this);
                    }
                }
            } else {
                BLEService.getInstance().stopScan(getApplicationContext());
                BLEService.getInstance().checkBLEActiveAndScan(getApplicationContext(), this);
            }


        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPositionUpdate(Location lastLocation) {
        if(mapFragment != null && mapFragment.isVisible()) {
            mapFragment.updateLocation(lastLocation);
        }
    }

    @Override
    public void onNextClick(PermissionFragment fragment, String step) {
        // commitAllowingStateLoss lets the dialog be removed even after the activity state was
        // saved, where a plain commit would throw.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        // Step one asks for the foreground permissions, step two only for background location; any
        // other step does nothing.
        if (step.equalsIgnoreCase(PermissionFragment.STEP_ONE)) {
            checkMarshMallow(false);
        } else if(step.equalsIgnoreCase(PermissionFragment.STEP_TWO)) {
            checkMarshMallow(true);
        }
    }

    @Override
    public void onBLECheckResult(boolean isBleActive) {
        // Called back from checkBLEActiveAndScan; scanning starts only when Bluetooth is active.
        if(isBleActive){
            BLEService.getInstance().startScan(getApplicationContext());
        }
    }
}
