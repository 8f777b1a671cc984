/*
 * Drives the scan list screen through a demo entry, a scanned device that must accept the link
 * before the menu opens, a refused link, and a notice waiting at start. Each test builds the list
 * through deviceList, makes fake devices advertise, clicks rows by position and reads the next
 * started activity or toast from Robolectric's shadows. Static fields of BLEMainActivity and
 * MainActivity carry the chosen device, module type and notice between screens, so the assertions
 * read those fields directly.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppTest {

    @Test
    public void demoOpensTheMenuWithoutADevice() {
        // Row 0 is the demo entry, present with nothing scanned; it opens the menu at once with no
        // link.
        BLEMainActivity list = deviceList().get();
        ((ListView) list.findViewById(R.id.DeviceList)).performItemClick(null, 0, 0);
        Intent menu = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("DEMO", menu.getStringExtra("DEVICE_NAME"));
        assertTrue(MainActivity.isPX);
    }

    @Test
    public void aScannedDeviceIsConnectedAndOpensTheMenuOnceItsServicesAreFound() {
        Device pro6 = new Device("PRO6", "00:11:22:33:44:AA", false);
        ActivityController<BLEMainActivity> controller = deviceList();
        BLEMainActivity list = controller.get();
        advertise(pro6);
        ListView devices = list.findViewById(R.id.DeviceList);
        // Scanned names follow the demo row, so the first advertised device sits at index 1.
        assertEquals("PRO6", devices.getAdapter().getItem(1));

        // A click only starts the link: the device's shadow now exists, but no screen opens until
        // the device accepts and its services are found.
        devices.performItemClick(null, 1, 1);
        assertTrue(pro6.shadow != null);
        assertNull(shadowOf(list).getNextStartedActivity());
        pro6.accept();
        idle();
        Intent menu = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("PRO6", menu.getStringExtra("DEVICE_NAME"));
        assertEquals("00:11:22:33:44:AA", menu.getStringExtra("DEVICE_ADDRESS"));
        // A plain module opens the menu with CUSTOM "0", isPX false and TIPOBLE "Natural"; the FSC
        // module below gets other values.
        assertEquals("0", menu.getStringExtra("CUSTOM"));
        assertEquals(pro6.device, menu.getParcelableExtra("DEVICE"));
        assertEquals(pro6.device, BLEMainActivity.DeviceSelected);
        assertFalse(MainActivity.isPX);
        assertEquals("Natural", MainActivity.TIPOBLE);

        // back on the list: a module whose third service notifies is an FSC_BT646; a refused link says so
        controller.pause().resume();
        // Resuming keeps the list, so this device is added after PRO6 at index 2.
        Device fsc = new Device("PX 2 PRO", "00:11:22:33:44:BB", true);
        advertise(fsc);
        devices.performItemClick(null, 2, 2);
        fsc.accept();
        idle();
        assertEquals("PX 2 PRO", shadowOf(list).getNextStartedActivity().getStringExtra("DEVICE_NAME"));
        assertEquals("FSC_BT646", MainActivity.TIPOBLE);
        assertTrue(MainActivity.isPX);

        // PRO6 is still in row 1; this time its link drops instead of being accepted, which shows
        // a toast and opens nothing.
        devices.performItemClick(null, 1, 1);
        pro6.drop();
        idle();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aWaitingMessageShowsOnceInTheDeviceLanguage() {
        // The notice text and its link are static fields that the list reads when it starts.
        BLEMainActivity.notification = "New firmware";
        BLEMainActivity.notificationData = "https://www.vendor.example/news";
        ActivityController<BLEMainActivity> list = deviceList(message("en"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New firmware", shadowOf(dialog).getMessage().toString());
        // Showing the notice clears the static text, which is why pausing and resuming bring up no
        // second dialog.
        assertNull(BLEMainActivity.notification);
        list.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The positive button opens the notice's link as an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent link = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.vendor.example/news", link.getDataString());

        BLEMainActivity.notification = "Novo firmware";
        // With the language tag pt-BR under the default test locale, no new dialog appears, yet
        // the pending text is still cleared.
        deviceList(message("pt-BR"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(BLEMainActivity.notification);
    }

    /**
     * Builds the start intent for the list, tagging the pending notice with its language.
     */
    private static Intent message(String lang) {
        return new Intent(RuntimeEnvironment.getApplication(), BLEMainActivity.class).putExtra("notificationLang", lang);
    }
}
