package androidx.recyclerview.widget;

import java.util.List;

import app.ui.ParsedList;

/**
 * The app's M3U parse result under the name its callers use (not part of RecyclerView): a entries
 * read, b channels, c films, d series, e episodes (ParsedList each), f error lines.
 */
public final class b_2 {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public b_2(ParsedList channels, ParsedList films, ParsedList series, ParsedList episodes, List<String> errors, int total) {
        this.a = total;
        this.b = channels;
        this.c = films;
        this.d = series;
        this.e = episodes;
        this.f = errors;
    }
}
