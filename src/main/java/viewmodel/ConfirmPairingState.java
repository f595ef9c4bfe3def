/*
 * Immutable result of confirming a pairing: a status number, the session on success and the error
 * value on failure, with the unused side left null.
 */
package viewmodel;

import androidx.leanback.widget.t_2;

import app.cloudsync.PairingSession;

public final class ConfirmPairingState {
    public final int status;
    public final PairingSession session;
    public final t_2 error;

    public ConfirmPairingState(int i, PairingSession pairingSession, t_2 cloudError) {
        this.status = i;
        this.session = pairingSession;
        this.error = cloudError;
    }
}
