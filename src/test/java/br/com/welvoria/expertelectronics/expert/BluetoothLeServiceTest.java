/*
 * Checks BluetoothLeService against the simulated processor in Device, with every test starting on
 * an already accepted connection. The assertions read the broadcasts the application has sent
 * through its Robolectric shadow. Each broadcast is reduced to its data text, or to its action
 * when it has none, and the tail of that list is compared with the expected order of events.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest extends AppTest {

    private Device device;

    @Before
    public void connect() {
        // JUnit runs the superclass @Before first, so service already exists when this connects.
        device = new Device("PX 2 PRO", "00:11:22:33:44:55", false).connect(service);
    }

    /** The texts broadcast with ACTION_DATA_AVAILABLE so far, and which actions came. */
    private static List<String> broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            seen.add(data != null ? data : intent.getAction());
        }
        return seen;
    }

    @Test
    public void connectingDiscoversTheServices() {
        assertTrue(broadcasts().contains(BluetoothLeService.ACTION_GATT_CONNECTED));
        assertTrue(broadcasts().contains(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
        // Device offers the two standard services plus its serial one, and the service picks that
        // third service's first characteristic, index 0, as its write target.
        assertEquals(3, service.getSupportedGattServices().size());
        assertEquals(device.chars.get(0), service.getmBluetoothCharacteristic());
    }

    @Test
    public void writesReadsRssiAndNotificationsComeBackAsTheReceiversParseThem() {
        service.writeDataToCharacteristic(service.getmBluetoothCharacteristic(), "F0;".getBytes());
        assertArrayEquals("F0;".getBytes(), device.shadow.getLatestWrittenBytes());
        device.set(1, "[7][0][120]");
        service.readCharacteristic(service.getSupportedGattServices().get(2).getCharacteristics().get(1));
        device.shadow.setRssi(-67);
        service.readDeviceRssi(device.device);
        device.notify("OK\r\n");
        // Each event is broadcast as its payload, a newline and a tag: Write or Read for GATT
        // results, an r: prefix for RSSI, and a notification's text followed by its bytes in hex.
        // Only the last four broadcasts are compared, because connecting sent earlier ones.
        assertEquals(List.of("F0;\nWrite", "[7][0][120]\nRead", "r:-67", "OK\r\n\n4F 4B 0D 0A"),
                broadcasts().subList(broadcasts().size() - 4, broadcasts().size()));
    }

    @Test
    public void theFscFormEndsInCrLfAndHexTextIsWrittenAsBytes() {
        // The trailing true selects the FSC form, which appends CR LF to the bytes.
        service.writeDataToCharacteristic(service.getmBluetoothCharacteristic(), "B;".getBytes(), true);
        assertArrayEquals("B;\r\n".getBytes(), device.shadow.getLatestWrittenBytes());
        assertTrue(service.writeExpert(service.getmBluetoothCharacteristic(), "[7][1][5]".getBytes()));
        // Hex text is turned into the bytes it spells, so the write matches the "V;\r\n" checked
        // next.
        service.writeFSC_BT646(service.getmBluetoothCharacteristic(), "56 3B 0D 0A");
        assertArrayEquals("V;\r\n".getBytes(), device.shadow.getLatestWrittenBytes());
    }

    @Test
    public void aDisconnectBroadcastsDisconnected() {
        service.disconnect();
        assertEquals(BluetoothLeService.ACTION_GATT_DISCONNECTED, broadcasts().get(broadcasts().size() - 1));
        assertNull(service.getSupportedGattServices());
        assertNull(service.getmBluetoothCharacteristic());
    }
}
