/*
 * Runs one step of a connection test for a fragment. Kind 0 waits for the account-info request,
 * then posts either the result or an error step through the fragment's handler. Any other kind
 * fills the fragment's result panel with connection-error text. The error step is this same class
 * built with kind 1, so both paths end in the fragment's views.
 */
package app.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.os.Handler;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ConnectionTestFragment;

import org.json.JSONObject;

public final class ConnectionTestTask implements Runnable {

    public final int kind;
    public final ConnectionTestFragment fragment;

    public ConnectionTestTask(ConnectionTestFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Handler handler = fragment.handler;
                try {
                    // get() blocks this thread until the request finishes. Any failure, including
                    // a result that is not a JSONObject, lands in the catch below.
                    JSONObject result = (JSONObject) fragment.connectionChecker.getAccountInfo().get();
                    // Both posted actions check isAdded, so nothing touches a fragment that was
                    // detached before the handler ran them.
                    handler.post(() -> { if (fragment.isAdded()) fragment.showResult(result); });
                    return;
                } catch (Exception e) {
                    handler.post(() -> { if (fragment.isAdded()) new ConnectionTestTask(fragment, 1).run(); });
                    return;
                }

            default:
                // Hides the progress and re-enables retry so the user can try again, then shows
                // the error values. Only the network line is formatted, with the current network
                // type as its one argument.
                fragment.progressView.setVisibility(GONE);
                fragment.retryButton.setEnabled(true);
                fragment.resultLayout.setVisibility(VISIBLE);
                fragment.statusText.setText(fragment.getString(R.string.btn_statut_erreur_de_connexion));
                TextView networkText = fragment.networkText;
                Object[] args = new Object[1];
                args[0] = fragment.networkType();
                networkText.setText(fragment.getString(R.string.ui_reseau_connecte_format, args));
                fragment.serverText.setText(fragment.getString(R.string.btn_serveur_erreur));
                fragment.authText.setText(fragment.getString(R.string.btn_authentification_erreur));
                fragment.expiryText.setText(fragment.getString(R.string.btn_date_dexpiration_non_disponible));
                return;
        }
    }
}
