/*
 * Turns system broadcasts about battery, USB charging, Bluetooth, airplane mode, connectivity,
 * wired headsets, screen on/off and media volume into calls on a single CallBack. init builds the
 * one shared instance. Its constructor registers it for each broadcast and asks for a Bluetooth
 * headset profile proxy, and onReceive then routes each action to a handler that reads the current
 * state from system services and reports it. The Bluetooth device name and the proxy are filled in
 * asynchronously by the profile listener and read again when the adapter turns on, and the last
 * USB state is kept between battery broadcasts. Regaining connectivity also closes a session kept
 * by the preference helper.
 */
package com.garnovik;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.garnovik.bean.SessionRequest;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;

/**
 * The constructor registers the receiver and is private, so init is the only way an instance is
 * created and starts listening.
 */
class Listeners extends BroadcastReceiver {

    /**
     * Set once at construction; every handler checks it for null before reporting, so with a null
     * callback broadcasts are still received but nothing is reported.
     */
    private final CallBack callback;
    /**
     * Passed to getProfileProxy in checkConnected; the system calls it back later, so name and
     * headsetProxy stay null until then.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // With several connected devices the loop keeps only the last one's name; with none,
            // name keeps its previous value.
            for (BluetoothDevice device : proxy.getConnectedDevices()) {
                name = device.getName();
            }
            // The proxy is kept so that later Bluetooth state changes can read the connected
            // devices again.
            headsetProxy = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };
    /**
     * Name of the last connected headset device seen, or null; written by the profile listener and
     * by handleBluetooth, read when reporting Bluetooth on.
     */
    private String name;
    private BluetoothProfile headsetProxy;
    /**
     * True when the previous battery broadcast showed USB power, which lets handleUSBandBattery
     * send one final report after unplugging.
     */
    private boolean usbPlugged;
    /**
     * Set once by init and never cleared in this class.
     */
    private static Listeners INSTANCE;

    private Listeners(Context context, CallBack callback) {
        this.callback = callback;
        // Each action gets its own filter and registration on the same receiver, and onReceive
        // tells them apart by action. Battery and headset broadcasts are sticky, so their current
        // values arrive soon after registering.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        context.registerReceiver(this, new IntentFilter(VOLUME_CHANGED_ACTION));
        // Starts the asynchronous headset name lookup once the receivers are registered.
        checkConnected(context);
    }

    private void handleUSBandBattery(Intent intent) {
        // The level is passed on raw, not scaled by EXTRA_SCALE, and is 0 when the extra is
        // missing.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        if (callback != null) {
            callback.onBatteryInfo(level);
            // USB status is reported while plugged into USB, and once as false when it is unplugged.
            if (usbCharge || usbPlugged) {
                callback.onUSBStatusChanged(usbCharge && isCharging);
            }
        }
        // Updated after the callback so the check above compares with the previous broadcast.
        // Example: plugged into USB and charging reports true; the next broadcast, unplugged,
        // reports false because usbPlugged is still true; the one after that reports nothing.
        usbPlugged = usbCharge;
    }

    /**
     * Example: a stream volume of 7 with a maximum of 15 gives 7 * 100 / 15 = 46.
     */
    private void handleVolume(Context context,Intent intent) {
        int streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int newVolume = audioManager.getStreamVolume(streamType);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // Integer division truncates the percentage.
        if (callback != null) {
            // volume as a percentage of the stream's maximum
            callback.onVolumeChanged(newVolume * 100 / maxVolume);
        }
    }

    /**
     * Double-checked creation: only the first call builds the instance, and later calls are
     * ignored along with their context and callback.
     */
    static void init(Context context, CallBack callback) {
        if (INSTANCE == null) {
            synchronized (Listeners.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Listeners(context, callback);
                }
            }
        }
    }

    /**
     * The extra names the stream whose volume changed; it is read with -1 as the default when
     * absent.
     */
    private static final String EXTRA_VOLUME_STREAM_TYPE =
            "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Any non-zero setting value means airplane mode is on; a missing value counts as 0, that is
     * off.
     */
    void handleAeroplane(Context context) {
        boolean isAeroplane = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        if (callback != null) {
            callback.onAirplaneModeChanged(isAeroplane);
        }
    }

    /**
     * Only the final adapter states are reported: STATE_TURNING_ON and STATE_TURNING_OFF produce
     * no callback, and a device without an adapter reports nothing.
     */
    void handleBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (headsetProxy != null) {
                    // Cleared before re-reading so that a device no longer connected is not
                    // reported again; without a proxy, the name from onServiceConnected is reused.
                    name = null;
                    for (BluetoothDevice device : headsetProxy.getConnectedDevices()) {
                        name = device.getName();
                    }
                }
                if (callback != null) {
                    callback.onBluetoothStatusChanged(true, name);
                }
            }
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                if (callback != null) {
                    callback.onBluetoothStatusChanged(false, null);
                }
            }
        }

    }

    /**
     * Reported as locked when the keyguard restricts input, or otherwise when the screen is not
     * interactive, so a screen that is off counts as locked even before the keyguard engages.
     */
    public void handleDeviceLocked(Context context) {
        boolean enabled;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        enabled = keyguardManager.inKeyguardRestrictedInputMode();
        if (!enabled) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            enabled = !pm.isInteractive();
        }
        if (callback != null) {
            callback.onScreenLockChanged(enabled);
        }
    }

    void handleHeadPhone(Context context, Intent intent) {
        Intent plugIntent = intent;
        if (plugIntent == null) {
            // With no intent given, registering a null receiver returns the last sticky headset
            // broadcast without subscribing, or null if none has been sent.
            plugIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        if (null == plugIntent || !Intent.ACTION_HEADSET_PLUG.equals(plugIntent.getAction()))
            return;
        // State 0 means unplugged and 1 plugged; any other value, including the -1 default,
        // reports nothing.
        int state = plugIntent.getIntExtra("state", -1);
        if (callback != null) {
            if (state == 0) {
                callback.onHeadPhoneStatusChanged(false);
            }
            if (state == 1) {
                callback.onHeadPhoneStatusChanged(true);
            }
        }
    }

    /**
     * Any non-null active network counts as connected. Wi-Fi reports the SSID, mobile reports data
     * on, and other network types report neither but still close the stored session.
     */
    void handleWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if (callback != null) {
            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    String ssid = connectionInfo.getSSID();
                    callback.onWifiStatusChanged(true, ssid);
                }
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    callback.onDeviceDataStatusChanged(true);
                }
                // Regaining any connection closes the sessions stored while offline, the oldest
                // first, with the reason "no internet". This only runs when a callback is set,
                // because it sits inside the callback check.
                SessionRequest noInternetCurrentSession = PreferenceHelper.getInstance().getNoInternetCurrentSession();
                if (noInternetCurrentSession != null) {
                    SessionManager.getInstance().sessionClose("no internet", noInternetCurrentSession);
                }
            } else {
                // Losing connectivity reports both Wi-Fi and mobile data off, with an empty SSID
                // rather than null.
                callback.onWifiStatusChanged(false, "");
                callback.onDeviceDataStatusChanged(false);
            }
        }
    }

    /**
     * Runs on the main thread, since the receivers were registered without a handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are dropped here because a switch on a null string would
        // throw.
        if (TextUtils.isEmpty(action)) return;
        switch (action) {
            case VOLUME_CHANGED_ACTION:
                handleVolume(context,intent);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                handleHeadPhone(context, intent);
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                handleUSBandBattery(intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                handleBluetooth();
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                handleAeroplane(context);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handleWifi(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
            case Intent.ACTION_SCREEN_ON:
                handleDeviceLocked(context);
                break;
        }
    }

    private void checkConnected(Context context) {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth; the resulting exception
            // is swallowed, leaving headsetProxy and name null.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns null until init has run.
     */
    public static Listeners getInstance() {
        return INSTANCE;
    }

    /**
     * Implemented by the caller of init. The handlers above pass the current state, true meaning
     * on, connected, plugged or locked, so repeated broadcasts can report the same value again.
     */
    interface CallBack {

        void onBatteryInfo(int power);

        void onUSBStatusChanged(boolean status);

        void onHeadPhoneStatusChanged(boolean status);

        void onWifiStatusChanged(boolean status, String name);

        void onAirplaneModeChanged(boolean status);

        void onBluetoothStatusChanged(boolean status, String name);

        void onScreenLockChanged(boolean status);

        void onSongStateChanged(boolean status);

        void onVolumeChanged(int volume);

        void onSongStart();

        void onSongEnd();

        void onDeviceDataStatusChanged(boolean status);
    }
}
