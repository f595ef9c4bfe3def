/*
 * Forwards its int and boolean to IndexedFlag and adds nothing else.
 */
package split;

import app.ui.IndexedFlag;

public final class FixedSizeSplitter extends IndexedFlag {
    public FixedSizeSplitter(int i, boolean z) {
        super(i, z);
    }
}
