/*
 * Runs a foreground service that sends panic alarms and positions to a server, putting every
 * outgoing message on the shared ClientController through setNewLocation. Each start rereads the
 * server settings from the default preferences, installs a read handler on the controller, starts
 * the controller and replaces the PositionProvider. A start whose intent carries the BLE alarm
 * extra also sends an alarm message and asks BLEService to connect to the given MAC. Server
 * replies containing AT+GTTRI= switch isCanSend on or off, and while it is on each position update
 * is encoded by gt300protocol and queued. The service makes itself BLEService.delegate, so GATT
 * events lead to a one-byte write and then a disconnect.
 */
package com.velneza.panicbuttonhd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.internal.zzhu;
import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.constants.AppConstants;
import com.velneza.panicbuttonhd.constants.BLEHandleTypes;
import com.velneza.panicbuttonhd.enums.StateBT;
import com.velneza.panicbuttonhd.gt300protocol.Gt300Protocol;
import com.velneza.panicbuttonhd.interfaces.IBLEServiceGATTCallbacks;
import com.velneza.panicbuttonhd.interfaces.PositionListener;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.CharUtil;
import com.velneza.panicbuttonhd.utils.ClientController;
import com.velneza.panicbuttonhd.utils.Connection;

/**
 * Bound clients reach this instance through LocalBinder and started clients through
 * onStartCommand, and both paths share the fields below.
 */
public class PanicButtonService extends Service implements IBLEServiceGATTCallbacks {

    IBinder mBinder = new LocalBinder();
    /**
     * Starts false, so no coordinates go out before the server answers an alarm; inside this class
     * only the read handler changes it, setting it true on field "30" and false on field "43200".
     */
    public Boolean isCanSend = false;
    private Gt300Protocol gt300protocol;
    private PositionProvider positionProvider;
    private PositionListener positionOuterListener;
    Vibrator vibrator;
    SharedPreferences defPref;
    /**
     * Stays empty until a BLE start reads the device id or setImei is called, and every protocol
     * message built here embeds it.
     */
    String imei = "";
    /**
     * Replaced only by GetConnectionSettings, and only with a non-empty host or a non-zero port,
     * so a bad preference keeps the previous value.
     */
    private String host = "";
    private int port = 0;

    /**
     * Receives fixes from the current PositionProvider and forwards them both to the outer
     * listener and, encoded, to the server queue.
     */
    private PositionListener positionListener = new PositionListener() {
        @Override
        public void onPositionUpdate(final Location loc) {
            if (loc != null) {
                // Fixes that arrive while isCanSend is false are dropped, not buffered for later.
                if (PanicButtonService.this.isCanSend) {
                    Log.d("PanicButtonCoordUpdate", String.valueOf(loc.getLatitude())+" "+String.valueOf(loc.getLongitude()));
                    byte[] data = gt300protocol.CoordMessage(loc, PanicButtonService.this.imei);
                    if (PanicButtonService.this.positionOuterListener != null) {
                        PanicButtonService.this.positionOuterListener.onPositionUpdate(loc);
                    }
                    ClientController.getInstance().setNewLocation(data);
                }
            }
        }
    };

    /**
     * Returns defaultVal when parsing fails, for example getString's fallback "null" with
     * defaultVal 2 gives 2, while "15" gives 15.
     */
    private int stringToInt(String str, int defaultVal) {
        int tmp = defaultVal;
        try {
            tmp = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return tmp;
        }
        return tmp;
    }

    /**
     * Runs on every start command, so the controller gets a new handler and the service gets a new
     * provider and a new gt300protocol each time, and the delegate is registered again.
     */
    private void onStartService(Intent intent, int startId, boolean isStartFromBLE) {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        this.GetConnectionSettings();

        // The handler captures this start's isStartFromBLE, so replies are acted on only when the
        // start came from a BLE alarm.
        ClientController.getInstance(host, port).setListener(new Connection.ConnectionHandler() {
            @Override
            public void onConnected(boolean status){};
            @Override
            public void onSent(boolean status){};
            @Override
            public void onRead(char[] data){
                    if (isStartFromBLE) {
                        String str = new String(data);
                        // Both sides are lower-cased, so the prefix matches in any letter case
                        // anywhere in the reply.
                        if (str.toLowerCase().contains("AT+GTTRI=".toLowerCase())) {
                            String[] parts = str.split("\\,");
                            // At least five comma-separated fields are needed, for example
                            // "AT+GTTRI=a,b,c,d,30" splits into five parts with parts[4] = "30".
                            if (parts.length > 4) {
                                if (parts[4].equalsIgnoreCase("30")) {
                                    DefaultSettings.getInstance().setBLEAlarm(true);
                                    MainActivity.isTryToSendAlarm = false;
                                    Log.d("isBLEAlarm", "set true");
                                    Log.d("onScanResult", "BLE Alarmaaa response");
                                    vibrateAlarmAccept();
                                    showNotification(true);
                                    // Turning this on lets positionListener stream coordinates,
                                    // and the send time is stored in seconds, since
                                    // currentTimeMillis is divided by 1000.
                                    isCanSend = true;
                                    DefaultSettings.getInstance().setLastSendAlarmTime(System.currentTimeMillis() / 1000);
                                } else if (parts[4].equalsIgnoreCase("43200")) {
                                    MainActivity.isTryToSendAlarm = false;
                                    DefaultSettings.getInstance().setBLEAlarm(false);
                                    isCanSend = false;
                                    showNotification(false);
                                    // Besides clearing the gate, position updates are stopped, so
                                    // no fixes keep arriving after the clear.
                                    stopPositionUpdates();
                                }
                                // The acknowledgement goes out for any matching reply with five or
                                // more fields, even when parts[4] is neither "30" nor "43200".
                                sendTrackerAckGTTRI();
                            }
                        }
                    }
            };
        });
        // The controller is started only after its handler is set, so the first replies already
        // reach it.
        ClientController.getInstance(host, port).start();
        // gpsTimeout is read in seconds, so the default 1 becomes a 1000 ms fastest interval
        // below, and gpsMinDistance defaults to 2 metres.
        long min_t = stringToInt(defPref.getString("gpsTimeout", "null"), 1);
        long min_d = stringToInt(defPref.getString("gpsMinDistance", "null"), 2);
        String provider = "mixed";
        PositionProvider lastProvider = positionProvider;
        // The period is passed in milliseconds, for example a timeout of 5 gives 5000.
        positionProvider = new PositionProvider(this, provider, min_t*1000, min_d, positionListener);
        // Updates that an earlier start began stop there and go on with the new provider.
        if (lastProvider != null && lastProvider.stopUpdates()) {
            positionProvider.startUpdates();
        }

        gt300protocol = new Gt300Protocol();

        // Registers this service for GATT callbacks, and onDestroy clears it only while it still
        // points here.
        BLEService.delegate = this;
    }

    /**
     * Only cancels any running vibration, and vibrator must already be set by a start.
     */
    public void vibrate() {
        vibrator.cancel();
    }

    /**
     * Cancels first so a running pattern is replaced; before API 26 the pattern {0, 500} means no
     * delay, then 500 ms on, with -1 for no repeat.
     */
    public void vibrateSendAlarm() {
        vibrator.cancel();
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(new long[]{0, 500}, -1);
        }
    }

    /**
     * Longer than the send pulse, 1500 ms against 500 ms, which tells the user apart that the
     * server accepted the alarm.
     */
    public void vibrateAlarmAccept() {
        vibrator.cancel();
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(1500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(new long[]{0, 1500}, -1);
        }
    }

    /**
     * Missing or non-numeric serverPort falls back to pultPort, and a resulting 0 or an empty host
     * leaves the current value untouched.
     */
    private void GetConnectionSettings() {
        defPref = PreferenceManager.getDefaultSharedPreferences(this);
        int new_port = stringToInt(defPref.getString("serverPort", "null"), DefaultSettings.getInstance().pultPort);
        String new_host = defPref.getString("serverIp", DefaultSettings.getInstance().pultHost);

        if (new_port != port && new_port != 0) {
            port = new_port;
        }
        if (!new_host.equalsIgnoreCase(host) && !new_host.isEmpty()) {
            host = new_host;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isStartFromBLE = false;

        // A null intent arrives when the system restarts a sticky service, so that path always
        // counts as a non-BLE start.
        if (intent != null) {
            isStartFromBLE = intent.getBooleanExtra(AppConstants.BLEIntentExtrasAlarmKey, false);
        }

        onStartService(intent, startId, isStartFromBLE);

        if (isStartFromBLE) {
            Log.d("onScanResult", "BLE Alarmaaa");

            // The device id must be set before sendStart, because the alarm message embeds imei.
            imei = DefaultSettings.getInstance().getDeviceIdWithCtx(getApplicationContext());
            this.sendStart(true, DefaultSettings.isTestMode);
            vibrateSendAlarm();

            final String mac = intent.getStringExtra(AppConstants.BLEIntentExtrasMACKey);
            // Without a usable MAC the alarm is still sent and only the BLE connection is skipped.
            if (mac != null && !mac.isEmpty()) {
                Log.d("GATT", "connectToDevice Panic Service");
                zzhu.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEService.getInstance().connectToDevice(getApplicationContext(), mac);
                    }
                });

            }

        }
        showNotification(isStartFromBLE);
        // BLE alarm starts are not recreated after the process is killed, while plain starts are
        // restarted with a null intent.
        return isStartFromBLE ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Both onStartCommand and the read handler call this, and reusing notification id 1 updates
     * the one foreground notification in place.
     */
    public void showNotification(boolean isStartFromBLE){
        PendingIntent contentIntent = null;
        if (Build.VERSION. SDK_INT >= Build.VERSION_CODES. S) {
            // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // there.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 128, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 128, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String contentText = isStartFromBLE ? getString(R.string.sendedAlarm) : getString(R.string.standby_panic_btn);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_icon2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not add a second channel, so calling
            // this on every update is harmless, and low importance keeps it silent.
            NotificationChannel notificationChannel = new NotificationChannel("panicbtn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("panicbtn");
        }

        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public PanicButtonService getServerInstance() {
            return PanicButtonService.this;
        }
    }

    @Override
    public void onDestroy() {
        this.stopPositionUpdates();
        ClientController.getInstance().stop();
        if (BLEService.delegate == this) {
            BLEService.delegate = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of this service shortly after the task is removed
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        // ONE_SHOT lets the pending intent fire once, and from API 31 FLAG_IMMUTABLE is needed to
        // state mutability.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, flags);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot without waking the device, so the restart fires
        // about one second later or at the next wake.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                pendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Does nothing before a start has created a provider; the last known location may be null, and
     * updates start only after the alarm is queued.
     */
    public void sendStart(boolean isBLEAlarm, boolean isTestMode) {

        if (this.positionProvider != null) {
            Location loc = positionProvider.GetLastLocation();

            byte[] stateData = isTestMode ? gt300protocol.AlarmTestMessage(loc, imei, false) : gt300protocol.AlarmMessage(loc, imei, false);

            ClientController.getInstance().setNewLocation(stateData);

            // Only connects the location client, and fixes still reach the server only once
            // isCanSend turns true.
            this.positionProvider.startUpdates();
        }
    }

    /**
     * Answers a GTTRI reply with an acknowledgement carrying imei, sent with no position attached.
     */
    public void sendTrackerAckGTTRI() {
        byte[] stateData = gt300protocol.TrackerAckGTTRI(imei);

        ClientController.getInstance().setNewLocation(stateData);
    }

    /**
     * Sends an end-of-track message with the last known location, which may be null when no fix
     * exists.
     */
    public void sendTrackerAckGTRTL() {
        if (this.positionProvider == null) {
            return;
        }

        Location loc = positionProvider.GetLastLocation();

        byte[] stateData = gt300protocol.EndTrackMessage(loc, imei);

        ClientController.getInstance().setNewLocation(stateData);
    }

    /**
     * Null or empty arrays are ignored, so only non-empty payloads reach the queue.
     */
    public void Send(byte[] stateData) {
        if (stateData == null) {
            return;
        }
        if (stateData.length > 0) {
            ClientController.getInstance().setNewLocation(stateData);
        }
    }

    /**
     * Returns quietly until a start has created a provider, and then queues a version request
     * carrying imei.
     */
    public void SendPultVersionRequest() {

        if (this.positionProvider == null) {
            return;
        }

        byte[] stateData = gt300protocol.GetPultVersionMessage(imei);

        ClientController.getInstance().setNewLocation(stateData);
    }

    public void stopPositionUpdates() {
        if (positionProvider != null) {
            positionProvider.stopUpdates();
        }
    }

    public void setImei(String i) {
        this.imei = i;
    }

    public String getImei() {
        return this.imei;
    }

    public void setPositionOuterListener(PositionListener listener) {
        this.positionOuterListener = listener;
    }

    public Location getLastPosition() {
        return this.positionProvider.GetLastLocation();
    }

    /**
     * Rereads preferences first, so a changed host or port takes effect, and a bad value keeps the
     * old one.
     */
    public void reconnect() {
        this.GetConnectionSettings();
        ClientController.getInstance().setNewServer(host, port);
    }

    /**
     * Returns nothing; it passes a ping built from imei to the controller's isConnected.
     */
    public void isConnected() {
        byte[] stateData = gt300protocol.PingMessage(imei);
        ClientController.getInstance().isConnected(stateData);
    }

    public void Disconnect() {
        ClientController.getInstance().stop();
    }

    @Override
    public void OnStartScanCallback() {

    }
    @Override
    public void OnStopScanCallback() {

    }

    @Override
    public void OnBLEServicesDisconnectCallback() {
        Log.d("GATT", "Disconnected");
    }

    @Override
    public void OnBLEServicesConnectCallback() {
        Log.d("GATT", "Connected");
    }

    @Override
    public void OnBLEServicesConnectingCallback() {
        Log.d("GATT", "Connecting");
    }

    @Override
    public void OnDeviceOffline(final String mac) {
    }

    /**
     * Runs whatever the status is, and the single byte written is the value of StateBT.S_Off.
     */
    @Override
    public void OnBLEServicesDiscoveredCallback(final int status) {
        Log.d("GATT", "Discover");
        zzhu.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BLEService.getInstance().writeToDevice(BLEHandleTypes.W_FIRST_CHARACTERISTIC, new byte[]{StateBT.getStateBTValue(StateBT.S_Off)});
            }
        });
    }

    @Override
    public void OnBLESearchCallback(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
    }

    @Override
    public void onBLECharacteristicRead(final BluetoothDevice device, final int status, final byte[] value, final boolean success) {
        Log.d("GATT", "Read " + CharUtil.byteArrayToHex(value));
    }

    @Override
    public void onBLECharacteristicChanged(final BluetoothDevice device, final int status, final byte[] value) {
        Log.d("GATT", "Chenged");
    }

    /**
     * Every write result, success or error, ends the GATT session, so each connection carries
     * exactly this one write.
     */
    @Override
    public void onBLECharacteristicWriteStatus(final BluetoothDevice device, final int status, final boolean success) {
        Log.d("GATT", "Write - " + (success ? "OK" : "Error") + " " + String.valueOf(status));
        zzhu.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BLEService.getInstance().disconnectGatt();
            }
        });
    }
}
