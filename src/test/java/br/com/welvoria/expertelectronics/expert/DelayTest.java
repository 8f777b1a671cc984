/*
 * Tests the Delay screen against a simulated processor: loading the channel delays when the screen
 * opens, then sending new values from the plus and minus buttons, a released slider or a value
 * typed in a dialog. Device records every command the app writes, and onCommand plays the
 * processor's reply. For a read request that means filling the reply characteristics or, for an
 * FSC_BT646 module, sending a notification. DEMO has no Device connected and only moves the
 * screen.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DelayTest extends AppTest {

    /**
     * The values the fake processor reports for channels 1 to 6, in millimetres as the screen
     * shows them.
     */
    private static final int[] DELAYS = {10, 20, 30, 40, 50, 60};

    /** A processor that answers "F0;" with one channel delay on each characteristic 1..6. */
    private Device px2Pro(boolean fsc) {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:55", fsc).connect(service);
        device.onCommand = command -> {
            if (command.equals("F0;")) {
                // Channel i goes on characteristic i + 1 as [7][i][value], because characteristic
                // 0 is the write one.
                for (int i = 0; i < DELAYS.length; i++) device.set(i + 1, "[7][" + i + "][" + DELAYS[i] + "]");
            } else if (command.equals("F;\r\n")) {
                // The FSC form asks with a trailing CR LF and gets all six values in one
                // notification, separated by !.
                device.notify("AT+LESEND=182,[7][10!20!30!40!50!60]\r\n");
            }
        };
        BLEMainActivity.DeviceSelected = device.device;
        return device;
    }

    private Delay open(String name) {
        Delay delay = Robolectric.buildActivity(Delay.class, screen(Delay.class, name, "00:11:22:33:44:55")).setup().get();
        // Lets the posted reads and replies run before the test looks at the screen.
        idle();
        return delay;
    }

    private static String text(Delay delay, int id) {
        return ((TextView) delay.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsTheSixDelaysAndPlusWritesTheNextValue() {
        Device device = px2Pro(false);
        Delay delay = open("PX 2 PRO");
        assertEquals("F0;", device.written.get(0));
        assertEquals("10 mm", text(delay, R.id.CH1DelayValue));
        assertEquals("60 mm", text(delay, R.id.CH6DelayValue));
        assertTrue(!delay.progress.isShowing());
        // a 6-channel model has no rows 7 and 8, and a PX model no input row
        assertNull(delay.findViewById(R.id.DelayLLCH7));
        assertEquals(View.GONE, delay.findViewById(R.id.InputDelaySeekBar).getVisibility());

        delay.findViewById(R.id.CH1DelayPlus).performClick();
        idle();
        // Plus raises channel 1 from 10 to 11 and writes [7][index][value], where channel 1 is
        // index 0. Minus on channel 2 then gives 20 − 1 = 19.
        assertEquals("[7][0][11]", device.lastWritten());
        assertEquals("11 mm", text(delay, R.id.CH1DelayValue));
        delay.findViewById(R.id.CH2DelayMinus).performClick();
        assertEquals("[7][1][19]", device.lastWritten());
    }

    @Test
    public void aReleasedSliderWritesItsRow() {
        Device device = px2Pro(false);
        Delay delay = open("PX 2 PRO");
        release(delay, R.id.CH3DelaySeekBar, 250);
        assertEquals("[7][2][250]", device.lastWritten());
        assertEquals("250 mm", text(delay, R.id.CH3DelayValue));
    }

    private AlertDialog type(Delay delay, int valueId, String text) {
        delay.findViewById(valueId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void aTypedValueIsSentAndOneOutOfRangeIsRefused() {
        Device device = px2Pro(false);
        Delay delay = open("PX 2 PRO");
        type(delay, R.id.CH4DelayValue, "1234");
        assertEquals("[7][3][1234]", device.lastWritten());
        assertEquals("1234 mm", text(delay, R.id.CH4DelayValue));
        // An empty entry is sent as 0.
        type(delay, R.id.CH4DelayValue, "");
        assertEquals("[7][3][0]", device.lastWritten());

        // 2861 is refused with a toast and nothing is written, so the last command is still the 0
        // and the row still shows 0 mm.
        type(delay, R.id.CH4DelayValue, "2861");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals("[7][3][0]", device.lastWritten());
        assertEquals("0 mm", text(delay, R.id.CH4DelayValue));
    }

    @Test
    public void pro6AlsoLoadsTheInputDelay() {
        Device device = new Device("PRO6", "00:11:22:33:44:66", false).connect(service);
        device.onCommand = command -> {
            if (command.equals("F0;")) {
                for (int i = 0; i < 6; i++) device.set(i + 1, "[7][" + i + "][" + (i + 1) * 100 + "]");
            } else if (command.equals("f0;")) {
                // PRO6 asks for the input delay with a lowercase f0; after F0;, and the reply
                // comes back on characteristic 1 as [5][0][value].
                device.set(1, "[5][0][300]");
            }
        };
        Delay delay = open("PRO6");
        assertEquals("F0;", device.written.get(0));
        assertEquals("f0;", device.written.get(1));
        assertEquals("600 mm", text(delay, R.id.CH6DelayValue));
        assertEquals(View.VISIBLE, delay.findViewById(R.id.InputDelayValue).getVisibility());
        assertEquals("300 mm", text(delay, R.id.InputDelayValue));
        // the input takes its share of the 44131 mm: every channel may go up to the rest
        assertEquals(44131 - 300, ((SeekBar) delay.findViewById(R.id.CH1DelaySeekBar)).getMax());
        assertTrue(!delay.progress.isShowing());

        // once the device takes a longer channel, the input is cut to what the channel leaves
        release(delay, R.id.InputDelaySeekBar, 40000);
        release(delay, R.id.CH1DelaySeekBar, 10000);
        // With the input at 40000 and channel 1 at 10000, the sum of 50000 passes 44131, so the
        // input is cut to 44131 − 10000 = 34131.
        assertEquals("[5][0][34131]", device.lastWritten());
        assertEquals("34131 mm", text(delay, R.id.InputDelayValue));
    }

    private static void release(Delay delay, int barId, int progress) {
        SeekBar bar = delay.findViewById(barId);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the shadow's listener is called by
        // hand, as a finger lifting off would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void demoShowsZeroAndMovesOnlyTheScreen() {
        Delay delay = open("DEMO");
        // No Device answers here, so every row starts at 0.
        assertEquals("0 mm", text(delay, R.id.CH8DelayValue));
        delay.findViewById(R.id.CH8DelayPlus).performClick();
        assertEquals("1 mm", text(delay, R.id.CH8DelayValue));
        assertEquals(1, ((SeekBar) delay.findViewById(R.id.CH8DelaySeekBar)).getProgress());
    }

    @Test
    public void fscLoadsFromANotificationAndConfirmsOrRollsBackAChange() {
        MainActivity.TIPOBLE = "FSC_BT646";
        Device device = px2Pro(true);
        Delay delay = open("PX 2 PRO");
        // With TIPOBLE set to FSC_BT646 the screen asks with F;\r\n instead of F0;, and the values
        // come from the notification.
        assertEquals("F;\r\n", device.written.get(0));
        assertEquals("60 mm", text(delay, R.id.CH6DelayValue));

        release(delay, R.id.CH1DelaySeekBar, 100);
        assertEquals("[7][0][100]\r\n", device.lastWritten());
        // The module's OK makes 100 the confirmed value that the later rollback returns to.
        device.notify("OK\r\n");
        idle();
        assertEquals("100 mm", text(delay, R.id.CH1DelayValue));

        // a change the module never confirms is rolled back to the last confirmed value on the
        // next RSSI tick
        release(delay, R.id.CH1DelaySeekBar, 8);
        service.readDeviceRssi(device.device);
        idle();
        assertEquals("100 mm", text(delay, R.id.CH1DelayValue));
    }
}
