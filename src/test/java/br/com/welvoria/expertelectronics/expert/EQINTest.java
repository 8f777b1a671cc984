/*
 * Checks the band equalizer screen. It covers how many bands and read groups each model gets, gain
 * changes by chart drag and by the plus and minus buttons, the FSC module's bypass and reset
 * commands, and closing on a load timeout. A fake processor fills eight characteristics for each
 * "A<n>;" read, and the chart's first data set holds one entry per band. The static drag and bands
 * helpers are also used by EQCHTest.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EQINTest extends AppTest {

    /** A processor that answers "A<n>;" with bands 8n+1..8n+8 on characteristics 1..8; band b has gain b % 7 - 3. */
    private Device device(String name, boolean fsc) {
        Device device = new Device(name, "00:11:22:33:44:77", fsc).connect(service);
        device.onCommand = command -> {
            if (command.matches("A[0-3];")) {
                // For "A1;" group is 1, giving bands 9 to 16; band 9 gets 9 % 7 - 3 = -1 dB.
                int group = command.charAt(1) - '0';
                for (int i = 1; i <= 8; i++) {
                    int band = group * 8 + i;
                    device.set(i, "[202][-1][F" + band + "][" + (band % 7 - 3) + "]");
                }
            }
        };
        return device;
    }

    private EQIN open(String name) {
        EQIN eqin = Robolectric.buildActivity(EQIN.class, screen(EQIN.class, name, "00:11:22:33:44:77")).setup().get();
        idle();
        return eqin;
    }

    static ILineDataSet bands(LineChart chart) {
        // Data set 0 is the band curve; its entry i is band i + 1.
        return chart.getLineData().getDataSetByIndex(0);
    }

    /** Touches the chart at band index, moves up by dy pixels and lets go. */
    static void drag(LineChart chart, float xMin, float xMax, float bandX, float dy) {
        // Maps the axis value linearly to pixels: with xMin 1, xMax 8, bandX 3 and a chart 700 px
        // wide, x is 2 / 7 x 700 = 200.
        float x = (bandX - xMin) / (xMax - xMin) * chart.getWidth();
        long t = SystemClock.uptimeMillis();
        // Down, move and up share downTime t, 10 ms apart, at the same x; y starts at 200 and ends
        // dy pixels higher.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 200 - dy, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 200 - dy, 0));
    }

    @Test
    public void loadsEachModelsBandsGroupByGroup() {
        Device device = device("PX 2", false);
        EQIN eqin = open("PX 2");
        // PX 2 reads four groups, which is 32 band slots, but the chart keeps only 28.
        assertEquals(List.of("A0;", "A1;", "A2;", "A3;"), device.written);
        ILineDataSet bands = bands(eqin.chart);
        assertEquals(28, bands.getEntryCount());
        // Band b sits at index b - 1 with gain b % 7 - 3; for example band 7 has 0 - 3 = -3.
        for (int band = 1; band <= 28; band++) assertEquals(band % 7 - 3, bands.getEntryForIndex(band - 1).getY(), 0);
        assertFalse(eqin.isLoading);

        Device px82 = device("PX 8.2", false);
        eqin = open("PX 8.2");
        // PX 8.2 needs only two groups; of their 16 slots the chart keeps 15, the last being 15 %
        // 7 - 3 = -2.
        assertEquals(List.of("A0;", "A1;"), px82.written);
        assertEquals(15, bands(eqin.chart).getEntryCount());
        assertEquals(15 % 7 - 3, bands(eqin.chart).getEntryForIndex(14).getY(), 0);
        assertFalse(eqin.isLoading);

        // a model the app does not list gets the same 15 bands, and its load ends there too
        Device unlisted = device("PX 10", false);
        eqin = open("PX 10");
        assertEquals(List.of("A0;", "A1;"), unlisted.written);
        assertFalse(eqin.isLoading);
        // isFinishing being false shows the unlisted model keeps the screen open.
        assertFalse(eqin.isFinishing());
    }

    @Test
    public void aDragAndTheButtonsSendTheBandGain() {
        Device device = device("PX 8.2", false);
        EQIN eqin = open("PX 8.2");
        // the fifth band F5 (x 13.5) loads with gain 5 % 7 - 3 = 2; 60 px up adds 3 dB
        drag(eqin.chart, 1, 45, 13.5f, 60);
        // The sent value is the band gain after the drag: 2 + 3 = 5.
        assertEquals("[202][-1][F5][5]", device.lastWritten());
        assertEquals(5, bands(eqin.chart).getEntryForIndex(4).getY(), 0);

        // A bare ACTION_DOWN on a button is enough for one step; each press sends the new gain for
        // the band the drag selected.
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        eqin.plusButton.dispatchTouchEvent(press);
        assertEquals("[202][-1][F5][6]", device.lastWritten());
        eqin.minusButton.dispatchTouchEvent(press);
        eqin.minusButton.dispatchTouchEvent(press);
        // Two presses down from 6 give 4, and the chart entry follows.
        assertEquals("[202][-1][F5][4]", device.lastWritten());
        assertEquals(4, bands(eqin.chart).getEntryForIndex(4).getY(), 0);
    }

    @Test
    public void fscLoadsAllBandsAtOnceAndSwitchesBypassAndResets() {
        // Set before opening so the screen uses the FSC protocol; it stays set for the DEMO screen
        // at the end.
        MainActivity.TIPOBLE = "FSC_BT646";
        Device device = device("PX 8.2", true);
        device.onCommand = command -> {
            if (command.equals("A;\r\n")) device.notify("AT+LESEND=182,[202][1!2!3!4!5!6!7!8!9!10!11!12!-1!-2!-3]\r\n");
        };
        EQIN eqin = open("PX 8.2");
        // The FSC load first sends [BPOFF], then reads every band with a single "A;" command.
        assertEquals(List.of("[BPOFF]\r\n", "A;\r\n"), device.written);
        // The reply lists 15 gains split by !; index 14, the last, is -3 and index 11 is 12.
        assertEquals(-3, bands(eqin.chart).getEntryForIndex(14).getY(), 0);
        assertEquals(12, bands(eqin.chart).getEntryForIndex(11).getY(), 0);

        // Bypass toggles: the first click sends [BPON] and lights the button, the second sends
        // [BPOFF].
        eqin.btnBypass.performClick();
        assertEquals("[BPON]\r\n", device.lastWritten());
        assertEquals(R.drawable.buttonbackgroundon, shadowOf(eqin.btnBypass.getBackground()).getCreatedFromResId());
        eqin.btnBypass.performClick();
        assertEquals("[BPOFF]\r\n", device.lastWritten());

        device.written.clear();
        // Reset sends [RST], then repeats the load sequence of bypass off and a full read.
        eqin.btnReset.performClick();
        idle();
        assertEquals(List.of("[RST]\r\n", "[BPOFF]\r\n", "A;\r\n"), device.written);

        // DEMO after an FSC module: the screen closes without a service to switch bypass on
        Robolectric.buildActivity(EQIN.class, screen(EQIN.class, "DEMO", null)).setup().pause().stop().destroy();
    }

    @Test
    public void aSilentDeviceClosesTheScreenAfterTheTimeout() throws Exception {
        // This device gets no command handler, so the reads go unanswered.
        new Device("PX 8.2", "00:11:22:33:44:77", false).connect(service);
        // Only create is run; timeOut is set to 300 after create and before the first idle.
        EQIN eqin = Robolectric.buildActivity(EQIN.class, screen(EQIN.class, "PX 8.2", "00:11:22:33:44:77")).create().get();
        eqin.timeOut = 300;
        idle();
        // Waits in real time, up to 50 x 20 ms = 1 s, for the screen to finish, then waits 50 ms
        // more and idles so the queued toast is shown.
        for (int i = 0; i < 50 && !eqin.isFinishing(); i++) Thread.sleep(20);
        Thread.sleep(50);
        idle();
        assertTrue(eqin.isFinishing());
        assertEquals("Error loading values:\nGet closer to PX 8.2 device and try again", ShadowToast.getTextOfLatestToast());
    }
}
