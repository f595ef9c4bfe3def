package app.onboarding;

/** How many films, series and live channels the imported playlist holds. */
public final class PlaylistCounts {
    public int filmsCount;
    public int seriesCount;
    public int channelsCount;
}
