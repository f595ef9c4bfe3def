/*
 * Logs the outcome of a session restore from the SessionState it receives. autoRestored is checked
 * first and wins over the other flags. A local or backup session without auto-restore logs a
 * failed recovery, and when neither flag is set it logs that no data exists.
 */
package app.ui;

import android.util.Log;

import app.data.SessionState;

import java.util.function.Consumer;

public final class SessionRestoreLogger implements Consumer {
	@Override
	public final void accept(Object obj) {
		SessionState sessionState = (SessionState) obj;
		int i = 0;
		if (sessionState.autoRestored) {
			i = 1;
		} else if (sessionState.hasLocalSession || sessionState.hasBackupSession) {
            i = 2;
        }
		switch (i) {
			case 1:
				Log.i("PlaylistSettings", "Session restaurée automatiquement après crash/process death.");
				return;
			case 2:
				Log.w("PlaylistSettings", "Tentative de récupération de session effectuée mais aucune session valide trouvée.");
				return;
			default:
				Log.w("PlaylistSettings", "Impossible de restaurer une session: aucune donnée locale disponible.");
		}
	}
}
