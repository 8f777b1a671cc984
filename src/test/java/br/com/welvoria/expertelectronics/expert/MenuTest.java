/*
 * Checks the main menu of a connected device. It covers signal bars driven by RSSI, the voltage
 * poll and its recorded range, the FSC voltage notification, a custom mode sent only after
 * confirmation, disconnecting on exit or on a dropped link, and a usage report sent to a local
 * server. openMenu connects the fake device and opens the menu, and the Places shadow makes the
 * Geocoder return one fixed address. The report test points the app at a local server through the
 * expert.server system property and waits for its report count in real time.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Locale;

import vendorserver.SingleReadServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    private static int image(MainActivity menu, int id) {
        // Same resource-id check as in the screen tests, for an image found in the menu.
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSignalBarsFollowTheRssi() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:01", false);
        // An empty handler answers nothing, so only the RSSI matters here.
        device.onCommand = command -> { };
        MainActivity menu = openMenu(device).get();
        // The bars follow the RSSI read every 2 s: -72 gives two bars, -40 gives four.
        device.shadow.setRssi(-72);
        idleFor(2000);
        assertEquals(R.drawable.connection2, image(menu, R.id.MainSignalBarImage));
        device.shadow.setRssi(-40);
        idleFor(2000);
        assertEquals(R.drawable.connection4, image(menu, R.id.MainSignalBarImage));
    }

    @Test
    public void voltageModelsPollTheVoltageAndWidenTheRecordedRange() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:02", false);
        String[] volts = {"[12,6]"};
        device.onCommand = command -> {
            if (command.equals("V0;")) device.set(1, volts[0]);
        };
        ActivityController<MainActivity> controller = openMenu(device);
        MainActivity menu = controller.get();
        // Opening the menu sends the first poll at once.
        assertEquals("V0;", device.lastWritten());
        assertEquals("12.6v", ((TextView) menu.findViewById(R.id.MainVoltageText)).getText().toString());
        assertEquals(R.drawable.battery4, image(menu, R.id.MainVoltageImage));
        // the first reading is both extremes
        SharedPreferences prefs = menu.getSharedPreferences("Voltage", 0);
        assertEquals(12.6f, prefs.getFloat("MinVoltage", 0), 0.001);

        volts[0] = "[11,2]";
        idleFor(2000);
        // 11.2 V drops the icon to battery3 and lowers the recorded minimum.
        assertEquals(R.drawable.battery3, image(menu, R.id.MainVoltageImage));
        // A 16.0 V reading leaves the recorded maximum at 12.6, as the assertions below show.
        volts[0] = "[16,0]";
        idleFor(2000);
        assertEquals(12.6f, prefs.getFloat("MaxVoltage", 0), 0.001);
        assertEquals(11.2f, prefs.getFloat("MinVoltage", 0), 0.001);

        // only while resumed
        int sent = device.written.size();
        // Pausing stops the poll: 4 s pass with no new command.
        controller.pause();
        idleFor(4000);
        assertEquals(sent, device.written.size());
    }

    @Test
    public void anFscModuleAnswersTheVoltageInANotification() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:03", true);
        device.onCommand = command -> {
            // The FSC module answers V; with a notification, and its voltage is read the same way
            // as on a plain module.
            if (command.equals("V;\r\n")) device.notify("AT+LESEND=182,[12,6][1!0!1!0!1!0!]\r\n");
        };
        MainActivity menu = openMenu(device).get();
        assertEquals("V;\r\n", device.lastWritten());
        assertEquals("12.6v", ((TextView) menu.findViewById(R.id.MainVoltageText)).getText().toString());
    }

    @Test
    public void theCustomModeIsSentOnlyWhenConfirmed() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:04", false);
        MainActivity menu = openMenu(device).get();
        Spinner custom = menu.findViewById(R.id.CustomSpinner);
        // Picking an entry asks for confirmation before anything is sent; confirming sends [189]
        // with the entry index.
        custom.setSelection(2);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[189][2]", device.lastWritten());

        custom.setSelection(3);
        idle();
        // Cancelling sends nothing and resets the spinner to entry 0; the two dialogs counted are
        // the confirmed one and the cancelled one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, custom.getSelectedItemPosition());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("[189][2]", device.lastWritten());

        // the service binds only after the spinner's first callback: the first pick still asks
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, BluetoothLeService.class);
        // Unbindable makes the normal bind fail, so the test connects the service itself after
        // setup, once the spinner's first callback has run.
        shadowOf(app).declareComponentUnbindable(component);
        MainActivity late = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "PX 2 PRO", "00:11:22:33:44:04")).setup().get();
        idle();
        // The private connection field is handed the test service's binder, as a real bind would
        // deliver it.
        ReflectionHelpers.<ServiceConnection>getField(late, "mServiceConnection").onServiceConnected(component, service.onBind(null));
        ((Spinner) late.findViewById(R.id.CustomSpinner)).setSelection(1);
        idle();
        // Even with the late bind, selecting entry 1 still asks first and then sends [189][1].
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[189][1]", device.lastWritten());
    }

    @Test
    public void leavingDisconnectsAndADroppedLinkReturnsToTheList() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:05", false);
        MainActivity menu = openMenu(device).get();
        // Back asks to close with a dialog; its neutral button is the one that disconnects and
        // returns to the list.
        menu.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.close_app_confirm), shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(device.shadow.isConnected());
        // Disconnecting also clears the service's GATT services.
        assertNull(service.getSupportedGattServices());
        assertEquals(BLEMainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        Device again = new Device("PX 2 PRO", "00:11:22:33:44:06", false);
        menu = openMenu(again).get();
        // A link the device drops on its own also sends the menu back to the list and finishes it.
        again.drop();
        idle();
        Intent list = shadowOf(menu).getNextStartedActivity();
        assertEquals(BLEMainActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /** The places the Geocoder knows: one address wherever the phone is. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static so the test can set it before the menu asks; the same address comes back for any
         * coordinates and any maxResults.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = Places.class)
    public void theUsageReportReachesTheServerOnResumeAndOnDestroy() throws Exception {
        // Port 0 lets the server pick a free port; origin gives the location the app reads from
        // the expert.server property.
        SingleReadServer server = new SingleReadServer(0);
        server.start();
        System.setProperty("expert.server", server.origin());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Location permission, an enabled GPS provider and a simulated fix are all set so the
            // menu can find where the phone is.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(-23.55);
            here.setLongitude(-46.63);
            shadowOf(locations).simulateLocation(here);
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Av. Paulista, 1000");
            address.setSubAdminArea("Sao Paulo");
            address.setAdminArea("SP");
            address.setCountryName("Brazil");
            Places.address = address;

            Device device = new Device("PX 2 PRO", "00:11:22:33:44:07", false);
            ActivityController<MainActivity> controller = openMenu(device);
            // The first report follows resume, and the test waits for it in real time.
            waitForReports(server, 1);
            // Reports are looked up by the device address.
            JSONObject phone = server.phone("00:11:22:33:44:07");
            assertTrue(phone.getBoolean("online"));
            assertEquals(Build.MODEL, phone.getString("model"));
            assertEquals(Build.MANUFACTURER, phone.getString("manufacture"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), phone.getString("device"));
            // Latitude comes from the simulated fix, while the address fields come from the Places
            // shadow.
            assertEquals(-23.55, phone.getDouble("latitude"), 1e-9);
            assertEquals("Av. Paulista, 1000", phone.getString("address"));
            assertEquals("Sao Paulo", phone.getString("city"));
            assertEquals("Brazil", phone.getString("country"));

            // Destroying the menu sends a second report with online false.
            controller.pause().stop().destroy();
            waitForReports(server, 2);
            assertFalse(server.phone("00:11:22:33:44:07").getBoolean("online"));
            // Calling regUserApp directly with 0 and the same address adds no third report, as the
            // count after 500 ms shows.
            ReflectionHelpers.callInstanceMethod(controller.get(), "regUserApp",
                    ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "00:11:22:33:44:07"));
            Thread.sleep(500);
            idle();
            assertEquals(2, server.reports());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    private static void waitForReports(SingleReadServer server, int count) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time so posted work runs, for at most 10
        // s; after that the count must match exactly.
        for (long deadline = System.currentTimeMillis() + 10000; server.reports() < count && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, server.reports());
    }
}
