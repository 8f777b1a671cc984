package br.com.welvoria.expertelectronics.expert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * What every test starts from: the app's statics as a fresh process has them, and the real
 * BluetoothLeService handed to bindService (the host's part under Robolectric).
 */
abstract class AppTest {

    BluetoothLeService service;

    @Before
    public void freshApp() {
        MainActivity.TIPOBLE = "Natural";
        MainActivity.isPX = true;
        MainActivity.isServiceDiscovered = false;
        MainActivity.readVolt = false;
        MainActivity.isAppRunning = false;
        MainActivity.notification = null;
        MainActivity.notificationData = null;
        MainActivity.notificationLang = null;
        BLEMainActivity.DeviceSelected = null;
        BLEMainActivity.isAppRunning = false;
        BLEMainActivity.notification = null;
        BLEMainActivity.notificationData = null;
        ReflectionHelpers.setStaticField(Handler.class, "instance", null);
        // reports meant for the vendor's server stay on this machine, where nothing answers
        System.setProperty("expert.server", "http://127.0.0.1:1");
        service = Device.startService();
    }

    /** The intent the menu starts a screen with. */
    static Intent screen(Class<?> activity, String name, String address) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("DEVICE_NAME", name).putExtra("DEVICE_ADDRESS", address).putExtra("CUSTOM", "0");
    }

    /** The device list with the permissions it asks for granted. */
    static ActivityController<BLEMainActivity> deviceList() {
        return deviceList(new Intent(RuntimeEnvironment.getApplication(), BLEMainActivity.class));
    }

    static ActivityController<BLEMainActivity> deviceList(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<BLEMainActivity> list = Robolectric.buildActivity(BLEMainActivity.class, intent).setup();
        idle();
        return list;
    }

    /** The device shows up in the scan. */
    @SuppressWarnings("deprecation")
    static void advertise(Device device) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device.device, null, -60, 0));
        }
    }

    /** Chooses the device in the list as a user does; it accepts; the menu opens. */
    static ActivityController<MainActivity> openMenu(Device device) {
        ActivityController<BLEMainActivity> list = deviceList();
        advertise(device);
        ListView devices = list.get().findViewById(R.id.DeviceList);
        devices.performItemClick(null, devices.getCount() - 1, 0);
        device.accept();
        idle();
        Intent menu = shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, menu).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
