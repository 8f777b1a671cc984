/*
 * Checks that dragging points on the DEMO EQIN and EQCH charts changes their gains, and that EQCH
 * keeps its own frequency, Q and gain for each entry of its spinner.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends AppTest {

    @Test
    public void draggingAnEqinBandMovesItsGainTwentyPixelsADecibelUpToTwelve() {
        EQIN eqin = Robolectric.buildActivity(EQIN.class, screen(EQIN.class, "DEMO", null)).setup().get();
        ILineDataSet bands = EQINTest.bands(eqin.chart);
        assertEquals(28, bands.getEntryCount());
        // DEMO's axis runs from 1 to 87 with band k at x 1.5 + 3k
        EQINTest.drag(eqin.chart, 1, 87, 61.5f, 60);
        // x 61.5 is band 20 (1.5 + 3 × 20), and a 60 pixel drag at 20 pixels a decibel lifts it 3
        // dB.
        assertEquals(3, bands.getEntryForIndex(20).getY(), 0);
        EQINTest.drag(eqin.chart, 1, 87, 4.5f, -300);
        // A drag of -300 pixels would give -15 dB, so this shows the gain held at -12. Bands 19
        // and 21 stay at 0, so a drag moves only the band under it.
        assertEquals(-12, bands.getEntryForIndex(1).getY(), 0);
        assertEquals(0, bands.getEntryForIndex(19).getY(), 0);
        assertEquals(0, bands.getEntryForIndex(21).getY(), 0);
    }

    @Test
    public void pickingAnEqchChannelShowsItsFrequencyQAndGain() {
        EQCH eqch = Robolectric.buildActivity(EQCH.class, screen(EQCH.class, "DEMO", null)).setup().get();
        // channel 1's F1 point (x 2 on an axis from 1 to 8) from 5 dB up to 7
        EQINTest.drag(eqch.chart, 1, 8, 2, 40);
        assertEquals(7, eqch.freqEntry1.getY(), 0);
        eqch.frequencyEditText.setText("900");

        // Selecting entry 2 shows its stored 500, 2.0 and 5 dB in place of the typed 900 and the
        // dragged gain. Going back to entry 0 shows that channel 1 kept its 7 dB.
        eqch.EQCHSpinner.setSelection(2);
        idle();
        assertEquals("500", eqch.frequencyEditText.getText().toString());
        assertEquals("2.0", eqch.qFactorEditText.getText().toString());
        assertEquals(5, eqch.freqEntry1.getY(), 0);

        eqch.EQCHSpinner.setSelection(0);
        idle();
        assertEquals(7, eqch.freqEntry1.getY(), 0);
    }
}
