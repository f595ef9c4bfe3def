/*
 * Lazily yields the pieces of a sequence that lie between separator characters, trimming each
 * piece with the splitter's trimmer. hasNext computes and caches one token, and next hands it out
 * and resets the state so the following call computes again. Example with separator ',': "a,,b"
 * yields "a", "", "b", because empty pieces are kept. offset is where the next search starts and
 * becomes -1 once the end is passed.
 */
package split;

import app.ui.DatabaseHolder;

import checks.DbUtil;

import states.NameSlugger;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SplittingIterator implements Iterator {
    public String nextToken;
    public final DatabaseHolder strategy;
    // 1 = token ready, 2 = not computed, 3 = done, 4 = computing
    public int state;
    /**
     * Start of the next search. -1 means the remaining input has been consumed.
     */
    public int offset = 0;
    public final ParseTargets trimmer;
    /**
     * Starts at Integer.MAX_VALUE. The token cut when it reaches 1 takes the rest of the input.
     */
    public int limit;
    public final CharSequence sequence;

    public SplittingIterator(DatabaseHolder databaseHolder, Splitter splitter, CharSequence charSequence) {
        this.strategy = databaseHolder;
        this.state = 2;
        this.trimmer = splitter.trimmer;
        this.limit = Integer.MAX_VALUE;
        this.sequence = charSequence;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        String substring;
        // Fails on a reentrant call made while a token is being computed.
        DbUtil.checkState(this.state != 4);
        int d = NameSlugger.ordinal(this.state);
        if (d == 0) {
            return true;
        }
        if (d == 2) {
            return false;
        }
        // Marked as computing so that a nested call trips the check above.
        this.state = 4;
        int i = this.offset;
        while (true) {
            int i2 = this.offset;
            if (i2 != -1) {
                // The strategy's value must be a ProgressReporter; its matches decides which
                // characters separate tokens.
                ProgressReporter progressReporter = (ProgressReporter) this.strategy.value;
                CharSequence charSequence = this.sequence;
                int length = charSequence.length();
                // offset may equal length after a trailing separator. The search then finds
                // nothing and yields a final empty token.
                DbUtil.checkPositionIndex(i2, length);
                int i3 = i2;
                while (true) {
                    if (i3 >= length) {
                        i3 = -1;
                        break;
                    } else if (progressReporter.matches(charSequence.charAt(i3))) {
                        break;
                    } else {
                        i3++;
                    }
                }
                // With no separator left, the token runs to the end, and offset -1 makes the next
                // call finish.
                if (i3 == -1) {
                    i3 = charSequence.length();
                    this.offset = -1;
                } else {
                    this.offset = i3 + 1;
                }
                int i4 = this.offset;
                if (i4 == i) {
                    int i5 = i4 + 1;
                    this.offset = i5;
                    if (i5 > charSequence.length()) {
                        this.offset = -1;
                    }
                } else {
                    // Trims from both ends within [i, i3). The bounds keep i <= i3, so a piece
                    // made only of trimmed characters becomes "".
                    while (i < i3 && this.trimmer.matches(this.sequence.charAt(i))) {
                        i++;
                    }
                    while (i3 > i) {
                        if (!this.trimmer.matches(this.sequence.charAt(i3 - 1))) {
                            break;
                        }
                        i3--;
                    }
                    int i6 = this.limit;
                    // In the last allowed piece, the rest of the input becomes the token, trimmed
                    // again at the end only, since its start was already trimmed.
                    if (i6 != 1) {
                        this.limit = i6 - 1;
                    } else {
                        i3 = this.sequence.length();
                        this.offset = -1;
                        while (i3 > i && this.trimmer.matches(this.sequence.charAt(i3 - 1))) {
                            i3--;
                        }
                    }
                    substring = this.sequence.subSequence(i, i3).toString();
                    break;
                }
            } else {
                // Reached on the call after the final token: state 3 with no token means the
                // iterator is exhausted.
                this.state = 3;
                substring = null;
                break;
            }
        }
        this.nextToken = substring;
        if (this.state == 3) {
            return false;
        }
        this.state = 1;
        return true;
    }

    @Override // java.util.Iterator
    public final Object next() {
        // hasNext computes the token if needed. Setting state 2 forces the next call to compute
        // afresh, and clearing nextToken drops the reference.
        if (hasNext()) {
            this.state = 2;
            String str = this.nextToken;
            this.nextToken = null;
            return str;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
