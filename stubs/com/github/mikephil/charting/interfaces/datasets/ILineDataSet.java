/* Stand-in for MPAndroidChart (not served by the registry here): a line data set as read back. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    Entry getEntryForIndex(int index);

    int getEntryCount();

    /** The index of this very entry, or -1 when the set does not hold it. */
    int getEntryIndex(Entry entry);
}
