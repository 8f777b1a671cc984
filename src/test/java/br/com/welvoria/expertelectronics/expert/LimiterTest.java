/*
 * Checks the limiter screen. It covers loading threshold, decay, attack and HPF for six channels,
 * the LED and battery poll, the auto mode that derives attack and decay from the threshold, manual
 * edits with clamping, and the FSC module's protocol. A fake PRO processor answers each block read
 * by setting characteristic c + 1 for channel c, and the tests read the command log and the
 * screen's arrays of fields, buttons and images. Once loaded, the screen polls the voltage every 4
 * s.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LimiterTest extends AppTest {

    /**
     * A 6-channel PRO processor: channel c has threshold -2(c+1), decay 100+c, attack 10+c and
     * HPF 80; the voltage poll answers 12.4 V with the LEDs of channels 1, 3 and 5 lit.
     */
    private Device device() {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:99", false).connect(service);
        device.onCommand = command -> {
            for (int c = 0; c < 6; c++) {
                // For channel 5 this yields threshold -12, decay 105 and attack 15; the voltage
                // reply is the same on every characteristic.
                String value = command.equals("G0;") ? "[103][" + c + "][" + -2 * (c + 1) + "]"
                        : command.equals("H0;") ? "[104][" + c + "][" + (100 + c) + "]"
                        : command.equals("I0;") ? "[102][" + c + "][" + (10 + c) + "]"
                        : command.equals("N0;") ? "[2][" + c + "][0][80]"
                        : command.equals("V0;") ? "[12,4][101010]" : null;
                if (value != null) device.set(c + 1, value);
            }
        };
        return device;
    }

    private Limiter open() {
        Limiter limiter = Robolectric.buildActivity(Limiter.class, screen(Limiter.class, "PX 2 PRO", "00:11:22:33:44:99")).setup().get();
        idle();
        return limiter;
    }

    private static int image(ImageView view) {
        // The resource the drawable was created from tells which picture the view shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loadsEveryBlockThenPollsLedsAndBattery() {
        Device device = device();
        Limiter limiter = open();
        // Blocks load one read at a time in this order, ending with the first voltage poll.
        assertEquals(List.of("G0;", "H0;", "I0;", "N0;", "V0;"), device.written);
        assertFalse(limiter.isLoading);
        assertEquals("-12", limiter.TreshouldCHValues[5].getText().toString());
        assertEquals("105", limiter.DecayCHValues[5].getText().toString());
        assertEquals("15", limiter.AttackCHValues[5].getText().toString());
        assertEquals(80, limiter.HPF[5]);

        // Channel 1's LED is lit and channel 2's is off, matching the first two digits of 101010.
        assertEquals(R.drawable.ledon, image(limiter.ledImages[0]));
        assertEquals(R.drawable.ledoff, image(limiter.ledImages[1]));
        assertEquals("12.4v", limiter.LimiterVoltageText.getText().toString());
        assertEquals(R.drawable.battery4, image(limiter.LimiterVoltageImage));
        // The reading is also stored as the maximum in the Voltage preferences.
        assertEquals(12.4f, limiter.getSharedPreferences("Voltage", 0).getFloat("MaxVoltage", 0), 0.001);

        // Four seconds later exactly one more V0; poll has gone out: five loads plus one poll.
        idleFor(4000);
        assertEquals("V0;", device.lastWritten());
        assertEquals(6, device.written.size());
    }

    @Test
    public void autoRecomputesAttackAndDecayAndManualSendsEachValue() {
        Device device = device();
        Limiter limiter = open();
        // Auto mode is on at start, so decay has no manual buttons.
        assertEquals(View.INVISIBLE, limiter.DecayPlusButtons[0].getVisibility());
        limiter.TreshouldPlusButtons[0].performClick();
        // In auto mode a threshold step sends command 113 instead of 103, moving channel 0 from -2
        // to -1.
        assertEquals("[113][0][-1]", device.lastWritten());
        // auto: attack 500 / HPF 80 = 6, decay 16 x 6 = 96 shown as 90
        assertEquals("6", limiter.AttackCHValues[0].getText().toString());
        assertEquals("90", limiter.DecayCHValues[0].getText().toString());

        // Switching to manual shows the decay buttons and swaps the attack box image.
        limiter.AutoButton.performClick();
        assertEquals(View.VISIBLE, limiter.DecayPlusButtons[0].getVisibility());
        assertEquals(R.drawable.boxattack, image(limiter.AttackImages[0]));
        limiter.TreshouldMinusButtons[0].performClick();
        // Manual steps send the plain block codes: 103 for threshold, 104 for decay, 102 for
        // attack.
        assertEquals("[103][0][-2]", device.lastWritten());
        limiter.DecayPlusButtons[0].performClick();
        // Decay rises from the auto value 90 to 93 in one step.
        assertEquals("[104][0][93]", device.lastWritten());
        limiter.AttackPlusButtons[0].performClick();
        assertEquals("[102][0][7]", device.lastWritten());
        // A typed 2000 is clamped to 990 and sent for channel 1, with a toast naming the range.
        limiter.DecayCHValues[1].setText("2000");
        limiter.DecayCHValues[1].onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[104][1][990]", device.lastWritten());
        assertEquals("Enter a value between 1 and 990.", ShadowToast.getTextOfLatestToast());

        limiter.AutoButton.performClick();
        assertEquals(View.INVISIBLE, limiter.DecayPlusButtons[0].getVisibility());
        assertEquals(R.drawable.boxattackoff, image(limiter.AttackImages[0]));
    }

    @Test
    public void fscLoadsBlocksAndStopsResendingOnceLoaded() {
        MainActivity.TIPOBLE = "FSC_BT646";
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:99", true).connect(service);
        device.onCommand = command -> {
            String block = command.equals("G;\r\n") ? "[103][-1!-2!-3!-4!-5!-6!]"
                    : command.equals("H;\r\n") ? "[104][50!51!52!53!54!55!]"
                    : command.equals("I;\r\n") ? "[102][5!6!7!8!9!10!]"
                    : command.equals("N;\r\n") ? "[21][100!100!100!100!100!100!]"
                    : command.equals("V;\r\n") ? "[11,2][0!1!0!0!0!0!]" : null;
            if (block != null) device.notify("AT+LESEND=182," + block + "\r\n");
        };
        Limiter limiter = open();
        // The four blocks go out first, in order; the voltage poll may follow them.
        assertEquals(List.of("G;\r\n", "H;\r\n", "I;\r\n", "N;\r\n"), device.written.subList(0, 4));
        assertEquals("-6", limiter.TreshouldCHValues[5].getText().toString());
        assertEquals("55", limiter.DecayCHValues[5].getText().toString());
        // The N; reply sets each channel's HPF to 100.
        assertEquals(100, limiter.HPF[0]);
        // In the FSC voltage reply the LED flags are split by !; the second one, channel 2's, is
        // lit.
        assertEquals(R.drawable.ledon, image(limiter.ledImages[1]));
        assertEquals("11.2v", limiter.LimiterVoltageText.getText().toString());
        assertTrue(!limiter.isLoading);

        // a loaded screen sends nothing on the RSSI ticks
        device.written.clear();
        service.readDeviceRssi(device.device);
        service.readDeviceRssi(device.device);
        idle();
        assertEquals(List.of(), device.written);
        // one poll every 4 s
        idleFor(4000);
        // The FSC poll is the bare V; command.
        assertEquals(List.of("V;\r\n"), device.written);

        // a change is shown once the module answers OK
        limiter.TreshouldPlusButtons[0].performClick();
        // Auto mode is still on, so the step goes out as 113 with the new threshold 0, while the
        // field keeps -1.
        assertEquals("[113][0][0]\r\n", device.lastWritten());
        assertEquals("-1", limiter.TreshouldCHValues[0].getText().toString());
        device.notify("OK\r\n");
        idle();
        assertEquals("0", limiter.TreshouldCHValues[0].getText().toString());
    }
}
