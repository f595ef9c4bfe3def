package app.data;

import app.iptv.util.ObjectHolder;

/**
 * State of a code redeem, as the subscription screen shows it: status 1 idle, 2 request sent,
 * 3 code accepted, 4 refused (error holds the PairingError and its detail).
 */
public final class RedeemState {
    public final int status;
    public final ObjectHolder error;

    public RedeemState(int status, ObjectHolder error) {
        this.status = status;
        this.error = error;
    }
}
