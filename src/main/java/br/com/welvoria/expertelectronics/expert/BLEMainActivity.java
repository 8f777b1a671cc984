/*
 * Holds the app-wide state that later screens read through static fields: the chosen device, the
 * location, the push token and any pending push message. The devices list and the list adapter
 * grow in step, so a row's position is also its index in devices. onResume and onPause pair up the
 * GATT receiver and the scan. choose starts a connection and sets connecting, which decides
 * whether the receiver acts on a broadcast. The receiver then either reports a failure and scans
 * again, or sets the board type and opens the menu.
 */
package br.com.welvoria.expertelectronics.expert;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device list shown after the splash: a DEMO entry and the BLE devices found while it is
 * shown. Choosing a device connects to it through BluetoothLeService; once its services are
 * discovered the menu (MainActivity) opens for it.
 */
public class BLEMainActivity extends AppCompatActivity {

    /**
     * Set by choose, and null for DEMO. The receiver reads it for the name and address passed to
     * the menu.
     */
    public static BluetoothDevice DeviceSelected;
    /**
     * Filled once in onCreate when GPSTracker can get a location; otherwise both stay 0.0.
     */
    public static double mLatitude, mLongitude;
    /**
     * Empty until the Firebase token callback arrives, which can be after this screen has moved
     * on.
     */
    public static String TokenFirebase = "";
    public static String Language = Locale.getDefault().getLanguage();
    /**
     * Text of a push message waiting to be shown; notificationData, when set, is parsed as a URI
     * for the GO button. showMessage clears both.
     */
    public static String notification;
    public static String notificationData;
    /**
     * True between onResume and onPause of this screen.
     */
    public static boolean isAppRunning = false;

    private static final String DEMO = "DEMO";
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Kept in step with listAdapter's rows: index 0 holds null for the DEMO row, and each later
     * entry matches the name row added with it.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Keeps startScan and stopScan from starting or stopping the same callback twice.
     */
    private boolean scanning = false;
    /**
     * True from a connect call that was accepted until services are found or the link fails.
     * Broadcasts that arrive at other times are ignored.
     */
    private boolean connecting = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binding is asynchronous, so mBluetoothLeService is null until here and choose treats
            // null as a failed connect.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A device is reported many times during a scan; addDevice drops the repeats.
            addDevice(result.getDevice());
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignoring broadcasts when not connecting keeps a later disconnect from showing a
            // failure toast and restarting the scan.
            if (!connecting) return;
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                connectionFailed();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                List<BluetoothGattService> services = mBluetoothLeService.getSupportedGattServices();
                // At least three services are needed because the board is driven through the third
                // one, index 2.
                if (services == null || services.size() <= 2) {
                    mBluetoothLeService.disconnect();
                    connectionFailed();
                    return;
                }
                // The board type starts as "Natural" and becomes "FSC_BT646" if any characteristic
                // of the third service can notify. For example, a third service holding one
                // write-only and one notify characteristic gives "FSC_BT646".
                MainActivity.TIPOBLE = "Natural";
                for (BluetoothGattCharacteristic ch : services.get(2).getCharacteristics()) {
                    if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        MainActivity.TIPOBLE = "FSC_BT646";
                    }
                }
                // the menu registers its receiver only once it opens, after this broadcast
                MainActivity.isServiceDiscovered = true;
                // Cleared before the menu opens, so broadcasts that this receiver gets later are
                // ignored.
                connecting = false;
                openMenu(DeviceSelected, DeviceSelected.getName(), DeviceSelected.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_main);

        DeviceScreen.showTopBar(this, getString(R.string.app_name));

        // The null placeholder lines up index 0 of devices with the DEMO row added next.
        devices.add(null);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listAdapter.add(DEMO);
        ListView list = findViewById(R.id.DeviceList);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the phone has no Bluetooth; scanner() then returns null and no scan starts.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        // The location is read once, and the tracker is stopped straight away so it does not keep
        // listening.
        GPSTracker gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            mLatitude = gps.getLatitude();
            mLongitude = gps.getLongitude();
        }
        gps.stopUsingGPS();

        // getInstance throws IllegalStateException when Firebase is not initialised in this
        // process; the token then stays empty.
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    TokenFirebase = token;
                }
            });
        } catch (IllegalStateException e) {
            // Firebase is not set up in this process: no token.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAppRunning = true;
        // Registered here and unregistered in onPause, so the receiver only runs while this screen
        // is in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // When Bluetooth is off, scanner() returns null and startScan does nothing. The next
        // onResume, after the enable dialog closes, tries again.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
        }
        // From Android 12 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT as
        // well as location; before that location alone is enough.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (hasPermissions(permissions)) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
        // Checked on every resume, so a message set while this screen was in the background shows
        // when it comes back.
        showMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppRunning = false;
        unregisterReceiver(mGattUpdateReceiver);
        stopScan();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets showMessage read the notificationLang of the latest launch
        // rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again instead of reading grantResults, so the scan starts only
        // when every requested permission is now granted.
        if (requestCode == REQUEST_PERMISSIONS && hasPermissions(permissions)) {
            startScan();
        }
    }

    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** The LE scanner, or null while Bluetooth is off. */
    private BluetoothLeScanner scanner() {
        // getBluetoothLeScanner is only asked for while the adapter is on.
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ? null : bluetoothAdapter.getBluetoothLeScanner();
    }

    @SuppressWarnings("MissingPermission")
    private void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && !scanning) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    @SuppressWarnings("MissingPermission")
    private void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && scanning) {
            // The scan is stopped only when the scanner exists and a scan was started.
            scanner.stopScan(scanCallback);
        }
        // Cleared even when the scanner is gone, as after Bluetooth is switched off, so the next
        // startScan can begin again.
        scanning = false;
    }

    @SuppressWarnings("MissingPermission")
    private void addDevice(BluetoothDevice device) {
        // Devices without a name are not listed, and contains uses BluetoothDevice equality, which
        // compares addresses, so each device is listed once.
        if (device.getName() == null || devices.contains(device)) return;
        devices.add(device);
        listAdapter.add(device.getName());
    }

    /** DEMO opens the menu without a device; a device is connected first. */
    @SuppressWarnings("MissingPermission")
    private void choose(int position) {
        // position is the row tapped, and it indexes devices directly because both lists grow
        // together.
        BluetoothDevice device = devices.get(position);
        if (device == null) {
            DeviceSelected = null;
            // DEMO opens the menu with isPX set and the "Natural" type, with no device and no
            // address.
            MainActivity.isPX = true;
            MainActivity.TIPOBLE = "Natural";
            openMenu(null, DEMO, null);
            return;
        }
        DeviceSelected = device;
        // isPX is false only for devices named exactly "PRO6" or "PRO8"; any other name sets it
        // true.
        MainActivity.isPX = !(device.getName().equals("PRO6") || device.getName().equals("PRO8"));
        // The scan is stopped before connecting. connectionFailed restarts it.
        stopScan();
        // False when the service is not bound yet or connect refuses the address; the failure path
        // then runs at once.
        connecting = mBluetoothLeService != null && mBluetoothLeService.connect(device.getAddress());
        if (!connecting) connectionFailed();
    }

    private void connectionFailed() {
        connecting = false;
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_LONG).show();
        // Rescanning after a failure lets the user pick the device again or choose another.
        startScan();
    }

    private void openMenu(BluetoothDevice device, String name, String address) {
        Intent intent = new Intent(this, MainActivity.class);
        // For DEMO the device and address extras are null.
        intent.putExtra(MainActivity.EXTRAS_DEVICE, device);
        intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, name);
        intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, address);
        // The custom extra is always "0" from this screen.
        intent.putExtra(MainActivity.EXTRAS_DEVICE_CUSTOM, "0");
        startActivity(intent);
    }

    /**
     * A push message waiting in notification is shown once, by the rule SplashScreen uses for
     * the language that came with the notification's intent, and then cleared.
     */
    private void showMessage() {
        if (notification == null) return;
        // The message shows when either language is unknown, when both contain "pt", or when the
        // message's language contains "en" and the phone's does not contain "pt". For example, a
        // "pt" message on an "en" phone is not shown, but it is still cleared below.
        String localeString = System.getProperty("user.language");
        String lang = getIntent().getStringExtra("notificationLang");
        boolean flag = localeString == null || lang == null || ((lang.contains("pt") && localeString.contains("pt")) ||
                (lang.contains("en") && !localeString.contains("pt")));
        if (flag) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle("MESSAGE");
            builder.setMessage(notification);
            // A final copy lets the button listener open the link after the fields are cleared.
            final String link = notificationData;
            if (link != null) {
                builder.setPositiveButton("GO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                });
            }
            builder.setNeutralButton("OK", null);
            builder.create().show();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        // Cleared whether shown or not, so each message is handled at most once.
        notification = null;
        notificationData = null;
    }

    /**
     * Only disconnect and discovery matter to this screen; connect and data broadcasts are not
     * received here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }
}
