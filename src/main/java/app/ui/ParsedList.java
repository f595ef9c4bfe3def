package app.ui;

import java.util.List;

/** One kind of entries parsed from a playlist (channels, films, series or episodes), with its count. */
public final class ParsedList {
    public final Object items;
    public final Object extras;
    public final int count;

    public ParsedList(List items, List extras) {
        this.items = items;
        this.extras = extras;
        this.count = items.size();
    }
}
