package br.com.welvoria.expertelectronics.expert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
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
        service = Device.startService();
    }

    /** The intent the menu starts a screen with. */
    static Intent screen(Class<?> activity, String name, String address) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("DEVICE_NAME", name).putExtra("DEVICE_ADDRESS", address).putExtra("CUSTOM", "0");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
