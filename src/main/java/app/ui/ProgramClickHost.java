package app.ui;

/** The watch-history list's programme popup slot; the history adapter holds one. */
public final class ProgramClickHost {
}
