package viewmodel;

/**
 * The cloud sync screen's sign-in state; any value shows the sync content.
 */
public final class SyncUiState {
}
