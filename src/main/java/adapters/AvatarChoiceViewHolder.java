package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.myapp.wave.R;

import app.ui.ItemFocusAction;
import app.ui.ListSelectionAdapter;

/**
 * Représente une cellule individuelle dans la grille de sélection d'avatars.
 */
public final class AvatarChoiceViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final ShapeableImageView avatarView;
    public final ListSelectionAdapter adapter; // Référence à l'adapter parent pour lui notifier les clics et focus

    public AvatarChoiceViewHolder(ListSelectionAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.view = view;
        this.avatarView = view.findViewById(R.id.ivAvatarChoice);

        // Gérer les clics sur l'avatar.
        view.setOnClickListener(v -> {
            // The position is NO_POSITION while the holder is detached or pending an update. Such
            // clicks are ignored instead of reporting a wrong avatar.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                adapter.notifyAvatarSelected(pos);
            }
        });

        // Effets visuels de focus.
        view.setOnFocusChangeListener(new ItemFocusAction(this, 14));
    }
}
