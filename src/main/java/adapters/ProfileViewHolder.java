/*
 * Holds the views of one cell in the profile grid and attaches the listeners for that kind of
 * cell, based on the view type given at creation. Profile cells get ProfileFocusListener and
 * ProfileClickListener on the avatar and on both icons. The add cell gets a focus style on the
 * whole item and an add click on the avatar, and bindAdd later fills in its text and image.
 */
package adapters;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.myapp.wave.R;

import app.ui.FocusStyleListener;

import androidx.core.content.ContextCompat;
import com.albevo.wave_iptv.ProfileSelectionActivity;

/**
 * ViewHolder pour un item de profil.
 * Holds les références aux vues d'un item.
 */
public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public static final int DEFAULT_VALUE = 0;

    public final ShapeableImageView avatarView;
    public final TextView nameView;
    public final ImageView activeIndicator;
    public final ImageView editButton;
    public final ImageView deleteButton;
    /**
     * May be null; each use in the adapter, in bindAdd and in the focus listener checks this
     * before touching it.
     */
    public final LinearLayout iconsLayout;

    public final ProfileAdapter adapter;

    public ProfileViewHolder(ProfileAdapter adapter, View itemView, int type) {
        super(itemView);
        this.adapter = adapter;
        avatarView = itemView.findViewById(R.id.ivProfileAvatar);
        nameView = itemView.findViewById(R.id.tvProfileName);
        editButton = itemView.findViewById(R.id.ivEditProfile);
        deleteButton = itemView.findViewById(R.id.ivDeleteProfile);
        // Conteneur des icônes d'édition et de suppression
        iconsLayout = itemView.findViewById(R.id.llProfileIcons);
        activeIndicator = itemView.findViewById(R.id.ivActiveIndicator);
        // Listeners are set once here because RecyclerView reuses a holder only for cells of the
        // same view type.
        if (type == ProfileAdapter.VIEW_TYPE_PROFILE) {
            avatarView.setOnFocusChangeListener(new ProfileFocusListener(this, 0));
            editButton.setOnFocusChangeListener(new ProfileFocusListener(this, 1));
            deleteButton.setOnFocusChangeListener(new ProfileFocusListener(this, 2));

            avatarView.setOnClickListener(new ProfileClickListener(this, 0));
            editButton.setOnClickListener(new ProfileClickListener(this, 1));
            deleteButton.setOnClickListener(new ProfileClickListener(this, 2));
        } else if (type == ProfileAdapter.VIEW_TYPE_ADD) {
            itemView.setOnFocusChangeListener(new FocusStyleListener(10));
            // Type 3 sends this click to the add branch of ProfileClickListener.
            avatarView.setOnClickListener(new ProfileClickListener(this, 3));
        }

    }


    /** Lie à la vue pour le bouton "Ajouter Profil". */
    public void bindAdd(ProfileSelectionActivity item) {
        Log.d("ProfileAdapter", "[ViewHolder] bindAdd called for position: " + getAdapterPosition());
        nameView.setText(itemView.getContext().getString(R.string.btn_ajouter_profil));
        avatarView.setImageResource(R.drawable.ic_add_profile);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Reads the adapter context captured in onCreateViewHolder, which has already run for this
        // holder.
        avatarView.setBackgroundColor(ContextCompat.getColor(adapter.context, R.color.card_background));
        avatarView.setFocusable(true);

        if (iconsLayout != null) {
            iconsLayout.setVisibility(View.GONE);
        }
        if (activeIndicator != null) {
            activeIndicator.setVisibility(View.GONE);
        }
        // The avatar gets its own focus style on each bind, separate from the one set on the whole
        // item in the constructor.
        avatarView.setOnFocusChangeListener(new FocusStyleListener(9));
    }
}
