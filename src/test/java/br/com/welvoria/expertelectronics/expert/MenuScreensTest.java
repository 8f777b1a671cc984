/*
 * Checks that the menu's buttons open their screens with the device name in each bar, and that
 * every button fits a 360 dp wide portrait screen. It also checks that the monitor screen shows
 * the voltage range the menu recorded. press clicks a button, reads the started intent from the
 * menu's shadow and builds the target activity from it. The menu is opened either directly with
 * screen or, for a connected device, through openMenu.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTest {

    /** Presses the menu button and opens the screen it starts; returns the name in its bar. */
    private static String press(MainActivity menu, int button, Class<? extends Activity> screen) {
        // Checking visibility first keeps a hidden button from passing just because its listener
        // works.
        assertEquals(View.VISIBLE, menu.findViewById(button).getVisibility());
        menu.findViewById(button).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the menu actually started, so its bar reflects what
        // the menu passed.
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        return ((TextView) opened.findViewById(R.id.BarText)).getText().toString();
    }

    @Test
    public void eachButtonOpensItsScreenWithTheDeviceName() {
        // DEMO has no address, and every screen must still open from it.
        MainActivity demo = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "DEMO", null)).setup().get();
        assertEquals("DEMO", press(demo, R.id.RoutingButton, Routing.class));
        assertEquals("DEMO", press(demo, R.id.GainButton, Gain.class));
        assertEquals("DEMO", press(demo, R.id.CrossoverButton, Crossover.class));
        assertEquals("DEMO", press(demo, R.id.PhaseButton, Phase.class));
        assertEquals("DEMO", press(demo, R.id.SaveSettingsButton, SaveSettings.class));
        assertEquals("DEMO", press(demo, R.id.SpectrumButton, AnalyzerActivity.class));
        assertEquals("DEMO", press(demo, R.id.MonitorButton, Monitor.class));

        // the menu hides the remote control for the voltage models and takes it out of the
        // layout for the others; its listener still opens the screen
        MainActivity px1 = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "PX 1", "00:11:22:33:44:0A")).setup().get();
        // For PX 1 the view is gone from the layout, yet RemoteControlButton still starts the
        // remote screen.
        assertNull(px1.findViewById(R.id.RemoteControl));
        px1.RemoteControlButton.performClick();
        Activity remote = Robolectric.buildActivity(RemoteControl.class, shadowOf(px1).getNextStartedActivity()).setup().get();
        assertEquals("PX 1", ((TextView) remote.findViewById(R.id.BarText)).getText().toString());
        // isPX is static and is cleared before the PRO8 menu, which then shows the phase EQ
        // button.
        MainActivity.isPX = false;
        MainActivity pro8 = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "PRO8", "00:11:22:33:44:0B")).setup().get();
        assertEquals("PRO8", press(pro8, R.id.PhaseEQButton, PhaseEQ.class));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void eachShownButtonFitsAPortraitScreen() {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "DEMO", null)).setup().get();
        // Under the w360dp qualifier the decor view's width is the screen width.
        int width = demo.getWindow().getDecorView().getWidth();
        int[] left = new int[2];
        for (int id : new int[]{R.id.RoutingButton, R.id.GainButton, R.id.CrossoverButton, R.id.LimiterButton, R.id.DelayButton,
                R.id.EQINButton, R.id.EQCHButton, R.id.PhaseButton, R.id.SaveSettingsButton, R.id.SpectrumButton, R.id.MonitorButton}) {
            View button = demo.findViewById(id);
            button.getLocationOnScreen(left);
            // Each button's left edge must be at least 0 and its right edge, left plus width, must
            // not pass that width.
            assertTrue(left[0] >= 0 && left[0] + button.getWidth() <= width);
        }
    }

    @Test
    public void monitorShowsTheVoltagesTheMenuRecorded() {
        Device device = new Device("PX 8.2", "00:11:22:33:44:0C", false);
        // A one-element array lets the handler read whatever reading the test puts in next.
        String[] volts = {"[12,0]"};
        device.onCommand = command -> {
            // Every V0; poll is answered with the current reading on characteristic 1.
            if (command.equals("V0;")) device.set(1, volts[0]);
        };
        Activity monitor = Robolectric.buildActivity(Monitor.class, screen(Monitor.class, "PX 8.2", null)).setup().get();
        // Opened before any reading, the monitor shows the no-record text.
        assertEquals(monitor.getString(R.string.no_record), ((TextView) monitor.findViewById(R.id.MonitorMaxText)).getText().toString());

        // the first reading, then two wider ones the menu records
        MainActivity menu = openMenu(device).get();
        volts[0] = "[13,1]";
        // Each 2 s wait lets the menu poll again, so the recorded range becomes 12.0 to 13.1 and
        // then 10.9 to 13.1.
        idleFor(2000);
        volts[0] = "[10,9]";
        idleFor(2000);
        menu.findViewById(R.id.MonitorButton).performClick();
        monitor = Robolectric.buildActivity(Monitor.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("PX 8.2", ((TextView) monitor.findViewById(R.id.BarText)).getText().toString());
        assertEquals("MAX 13.1v", ((TextView) monitor.findViewById(R.id.MonitorMaxText)).getText().toString());
        assertEquals("MIN 10.9v", ((TextView) monitor.findViewById(R.id.MonitorMinText)).getText().toString());
    }
}
