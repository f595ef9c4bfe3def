/*
 * Immutable result of generating a pairing code: a type number, the code on success and the error
 * value on failure, with the unused side left null.
 */
package viewmodel;

import androidx.leanback.widget.t_2;

import app.cloudsync.PairingCode;

public final class GeneratePairingState {
    public final int type;
    public final PairingCode pairingCode;
    public final t_2 error;

    public GeneratePairingState(int i, PairingCode pairingCode, t_2 cloudError) {
        this.type = i;
        this.pairingCode = pairingCode;
        this.error = cloudError;
    }
}
