/*
 * Splits a character sequence into string tokens by running a SplittingIterator to the end and
 * returning its tokens as an unmodifiable list. Separator matching comes from the strategy holder
 * and trimming from the trimmer.
 */
package split;

import app.ui.DatabaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Splitter {
    public final DatabaseHolder strategy;
    public final ParseTargets trimmer;

    public Splitter(DatabaseHolder databaseHolder, ParseTargets parseTargets) {
        this.strategy = databaseHolder;
        this.trimmer = parseTargets;
    }

    public final List split(CharSequence charSequence) {
        // getClass throws NullPointerException for null input before any iterator is created.
        charSequence.getClass();
        // A fresh iterator is made for each call, so one Splitter can split many inputs.
        SplittingIterator splittingIterator = new SplittingIterator(this.strategy, this, charSequence);
        ArrayList arrayList = new ArrayList();
        while (splittingIterator.hasNext()) {
            arrayList.add((String) splittingIterator.next());
        }
        return Collections.unmodifiableList(arrayList);
    }

    public static Splitter ofCharSeparator(char c) {
        // Separator matching is done by ProgressReporter(c), and trimming by the
        // DialogButtonListener singleton.
        return new Splitter(new DatabaseHolder(new ProgressReporter(c), 20), DialogButtonListener.INSTANCE);
    }
}
