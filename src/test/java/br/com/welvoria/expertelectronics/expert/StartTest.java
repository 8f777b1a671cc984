/*
 * Checks the way into the app and that each demo screen opens. SplashScreen's countdown thread
 * leads to BLEMainActivity, whose device list shows DEMO first. MainActivity, Delay, EQIN, EQCH
 * and Limiter must each build with a content view and not finish during setup.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void splashOpensTheDeviceListAfterFiveSeconds() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(splash.get().splashTread.isAlive());
        // Waits up to 8000 ms for the countdown thread to end, leaving room over its five seconds.
        splash.get().splashTread.join(8000);
        idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(BLEMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        BLEMainActivity list = Robolectric.buildActivity(BLEMainActivity.class, next).setup().get();
        ListView devices = list.findViewById(R.id.DeviceList);
        assertEquals("DEMO", devices.getAdapter().getItem(0));
    }

    @Test
    public void theFiveScreensOpenForDemo() {
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, Delay.class, EQIN.class, EQCH.class, Limiter.class}) {
            Activity activity = Robolectric.buildActivity(screen, screen(screen, "DEMO", null)).setup().get();
            // The screen's class name is the assertion message, so a failure names which of the
            // five screens broke.
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
            assertTrue(screen.getSimpleName(), !activity.isFinishing());
        }
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "DEMO", null)).setup().get();
        // The "DEMO" handed to screen() must appear in the menu's bar text.
        assertEquals("DEMO", ((TextView) menu.findViewById(R.id.MainBarText)).getText().toString());
    }
}
