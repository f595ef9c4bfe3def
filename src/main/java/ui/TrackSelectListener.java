package ui;

/** Called with the row a user picks in a track list. */
public interface TrackSelectListener {
    void onTrackSelected(int position);
}
