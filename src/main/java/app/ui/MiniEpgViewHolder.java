package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.ProgressInfo;

/**
 * ViewHolder pour l'item Mini EPG
 */
public final class MiniEpgViewHolder extends RecyclerView.ViewHolder {

    /**
     * These views are not set by the constructor. The adapter must assign them before any bind
     * call, or both methods below throw.
     */
    public TextView titleText;
    public TextView subtitleText;
    public ProgressBar progressBar;

    public MiniEpgViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Met à jour la barre de progression
     */
    public void bindProgress(ProgressInfo progressInfo) {
        // Masquer si pas de données valides

        if (progressInfo == null || !progressInfo.active || !progressInfo.isValid()) {
            // A null, inactive or invalid progress all hide the bar. GONE also frees its layout
            // space.
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Afficher et mettre à jour
        progressBar.setProgress(progressInfo.percent);
        // The value is set before the bar is shown, so a recycled holder never briefly shows the
        // previous item's progress.
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Met à jour l'apparence selon l'état de sélection
     */
    public void updateSelectionState(boolean isSelected) {
        // 1. Mettre à jour le fond de l'item
        itemView.setSelected(isSelected);

        // 2. Mettre à jour le sous-titre
        subtitleText.setSelected(isSelected);

        // Only used for logging. The position is RecyclerView.NO_POSITION (-1) while the holder is
        // not bound.
        Log.v("MiniEpgAdapter", "ViewHolder " + getBindingAdapterPosition() +
                " - updateSelectionState: " + isSelected);
    }

}
