package app.update;

/** Which content lists a playlist refresh imports: films, series and channels. */
public final class ImportTargets {
    public final boolean includeFilms;
    public final boolean includeSeries;
    public final boolean includeChannels;

    public ImportTargets(boolean includeFilms, boolean includeSeries, boolean includeChannels) {
        this.includeFilms = includeFilms;
        this.includeSeries = includeSeries;
        this.includeChannels = includeChannels;
    }
}
