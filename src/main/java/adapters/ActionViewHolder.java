package adapters;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder pour un item d'action avec un bouton.
 */
public final class ActionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Not looked up in the constructor, so it stays null until assigned elsewhere.
     */
    public Button button;

    public ActionViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
