/*
 * Checks the per-channel filter screen. It covers loading Q, frequency and gain for three filters
 * on each of six channels, the step buttons, typed values with range clamping, a chart drag, and
 * the FSC module's whole-table protocol. A fake processor answers each read command by setting one
 * characteristic per filter, and the tests compare the command log in device.written and the edit
 * fields. With FSC the module answers through notifications, commands end in CRLF, and a change
 * shows on screen only after an OK reply.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EQCHTest extends AppTest {

    /**
     * A 6-channel processor that answers "B<c>;", "C<c>;" and "D<c>;" with channel c's Q
     * ("2,c"), frequencies (100 (c+1) n Hz) and gains (c - n dB) of filters n = 1..3 on
     * characteristics 1..3.
     */
    private Device device(boolean fsc) {
        Device device = new Device("PX 2 PRO", "00:11:22:33:44:88", fsc).connect(service);
        device.onCommand = command -> {
            // Only the B, C and D reads for channels 0 to 5 are answered; other commands, such as
            // writes, get no reply.
            if (!command.matches("[BCD][0-5];")) return;
            // Turns the digit into the channel: for "C3;" c is 3, so filter n reports a frequency
            // of 100 x 4 x n = 400, 800 and 1200 Hz.
            int c = command.charAt(1) - '0';
            for (int n = 1; n <= 3; n++) {
                // Channel 3 gives Q "2,3" and gains 3 - n = 2, 1 and 0 dB; the comma shows on
                // screen as a decimal point.
                String value = command.charAt(0) == 'B' ? "[201][" + c + "][F" + n + "][2," + c + "]"
                        : command.charAt(0) == 'C' ? "[203][" + c + "][F" + n + "][" + 100 * (c + 1) * n + "]"
                        : "[202][" + c + "][F" + n + "][" + (c - n) + "]";
                device.set(n, value);
            }
        };
        return device;
    }

    private EQCH open() {
        // screen builds the launch intent for the named device, setup runs create through resume,
        // and idle drains the queued reads.
        EQCH eqch = Robolectric.buildActivity(EQCH.class, screen(EQCH.class, "PX 2 PRO", "00:11:22:33:44:88")).setup().get();
        idle();
        return eqch;
    }

    @Test
    public void loadsQFrequencyAndGainOfEveryChannelAndFilter() {
        Device device = device(false);
        EQCH eqch = open();
        List<String> expected = new ArrayList<>();
        // All three tables are read in order, each for channels 0 to 5: B0; to B5;, then C0; to
        // C5;, then D0; to D5;.
        for (char table : new char[]{'B', 'C', 'D'}) for (int c = 0; c < 6; c++) expected.add(table + "" + c + ";");
        assertEquals(expected, device.written);
        assertFalse(eqch.isLoading);
        // Channel 0 and filter F1 are selected first: frequency 100 x 1 x 1 = 100, Q "2,0" shown
        // as 2.0, and gain 0 - 1 = -1.
        assertEquals("100", eqch.frequencyEditText.getText().toString());
        assertEquals("2.0", eqch.qFactorEditText.getText().toString());
        assertEquals(-1, eqch.freqEntry1.getY(), 0);

        // Picking channel 3 fills the fields from the stored values: F1 at 400 Hz with Q 2.3, and
        // gains of 2 for F1 and 0 for F3.
        eqch.EQCHSpinner.setSelection(3);
        idle();
        assertEquals("400", eqch.frequencyEditText.getText().toString());
        assertEquals("2.3", eqch.qFactorEditText.getText().toString());
        assertEquals(2, eqch.freqEntry1.getY(), 0);
        assertEquals(0, eqch.freqEntry3.getY(), 0);
    }

    @Test
    public void buttonsAndADragSendTheSelectedFilter() {
        Device device = device(false);
        EQCH eqch = open();
        // Each step sends one write for the selected filter, F1 of channel 0: frequency moves by 1
        // Hz, Q by 0.1.
        eqch.frequencyPlus.performClick();
        assertEquals("[203][0][F1][101]", device.lastWritten());
        assertEquals("101", eqch.frequencyEditText.getText().toString());
        eqch.frequencyMinus.performClick();
        assertEquals("[203][0][F1][100]", device.lastWritten());
        eqch.qFactoPlus.performClick();
        assertEquals("[201][0][F1][2.1]", device.lastWritten());
        eqch.qFactorMinus.performClick();
        assertEquals("[201][0][F1][2.0]", device.lastWritten());

        // F2 stands at x 3 on an axis from 1 to 8; channel 0's F2 is at -2 dB, 60 px up adds 3
        EQINTest.drag(eqch.chart, 1, 8, 3, 60);
        assertEquals("[202][0][F2][1]", device.lastWritten());
        // The drag also selects F2, so the field now shows channel 0's F2 frequency, 100 x 1 x 2 =
        // 200.
        assertEquals("200", eqch.frequencyEditText.getText().toString());
    }

    @Test
    public void typedValuesAreSentAndOutOfRangeOnesClamped() {
        Device device = device(false);
        EQCH eqch = open();
        type(eqch.frequencyEditText, "440");
        assertEquals("[203][0][F1][440]", device.lastWritten());
        // A value over 20000 is sent and shown as 20000, with a toast naming the range.
        type(eqch.frequencyEditText, "30000");
        assertEquals("[203][0][F1][20000]", device.lastWritten());
        assertEquals("20000", eqch.frequencyEditText.getText().toString());
        assertEquals("Enter a value between 20 and 20000.", ShadowToast.getTextOfLatestToast());
        // An empty field sends the 20 Hz minimum.
        type(eqch.frequencyEditText, "");
        assertEquals("[203][0][F1][20]", device.lastWritten());

        type(eqch.qFactorEditText, "4.5");
        assertEquals("[201][0][F1][4.5]", device.lastWritten());
        // Q above 9.9 is clamped to 9.9 in the same way.
        type(eqch.qFactorEditText, "12");
        assertEquals("[201][0][F1][9.9]", device.lastWritten());
        assertEquals("Enter a value between 0.6 and 9.9.", ShadowToast.getTextOfLatestToast());
    }

    private static void type(EditText field, String text) {
        // Sets the text and then fires the Done editor action, which is what makes the screen send
        // the value.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void fscLoadsWholeTablesAndRollsBackAnUnconfirmedDrag() {
        // A static module type read by the screen; it switches the protocol to whole-table reads
        // with CRLF commands.
        MainActivity.TIPOBLE = "FSC_BT646";
        Device device = device(true);
        device.onCommand = command -> {
            // Each table holds six channel groups split by !, with three filter values per channel
            // split by ;.
            String table = command.equals("B;\r\n") ? "[201][2,0;2,1;2,2!3,0;3,1;3,2!1;1;1!1;1;1!1;1;1!1;1;1!]"
                    : command.equals("C;\r\n") ? "[203][100;1000;5000!200;2000;6000!1;1;1!1;1;1!1;1;1!1;1;1!]"
                    : command.equals("D;\r\n") ? "[202][4;-4;6!1;2;3!0;0;0!0;0;0!0;0;0!0;0;0!]" : null;
            // Replies arrive as an AT+LESEND notification instead of being set on characteristics.
            if (table != null) device.notify("AT+LESEND=182," + table + "\r\n");
        };
        EQCH eqch = open();
        assertEquals(List.of("B;\r\n", "C;\r\n", "D;\r\n"), device.written);
        assertFalse(eqch.isLoading);
        assertEquals("100", eqch.frequencyEditText.getText().toString());
        // Channel 0's gains are 4, -4 and 6, so F2 starts at -4.
        assertEquals(-4, eqch.freqEntry2.getY(), 0);

        // Dragging F2 up by 60 px sends -4 + 3 = -1, but no OK reply follows.
        EQINTest.drag(eqch.chart, 1, 8, 3, 60);
        assertEquals("[202][0][F2][-1]\r\n", device.lastWritten());
        // Two RSSI reads pass without an OK reply, after which the screen puts F2 back at -4.
        service.readDeviceRssi(device.device);
        service.readDeviceRssi(device.device);
        idle();
        assertEquals(-4, eqch.freqEntry2.getY(), 0);

        // a step goes out at once and shows when the module answers OK
        eqch.frequencyPlus.performClick();
        // The drag left F2 selected, so the step raises channel 0's F2 from 1000 to 1001.
        assertEquals("[203][0][F2][1001]\r\n", device.lastWritten());
        device.notify("OK\r\n");
        idle();
        assertEquals("1001", eqch.frequencyEditText.getText().toString());
        eqch.qFactorMinus.performClick();
        // Channel 0's F2 Q is "2,1", so one step down gives 2.0.
        assertEquals("[201][0][F2][2.0]\r\n", device.lastWritten());
        device.notify("OK\r\n");
        idle();
        assertEquals("2.0", eqch.qFactorEditText.getText().toString());
    }
}
