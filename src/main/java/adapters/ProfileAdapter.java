/*
 * Drives the profile grid: each stored profile gets one cell, and a single extra cell at the end
 * offers adding a profile. getItemViewType picks the kind of cell by position, and
 * onCreateViewHolder builds a ProfileViewHolder that wires the listeners for that kind.
 * onBindViewHolder then fills in the name, the active marker and the avatar. The context captured
 * when a holder is created is read later by binding and by the holders themselves, and
 * activeUserId decides which cell shows the active marker.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.ArrayList;

/**
 * Adapter pour la liste des profils sur {@link ProfileSelectionActivity}.
 * Gère l'affichage d'une grille de profils existants, ainsi qu'un item pour ajouter un nouveau profil.
 * Supporte la navigation au D-pad et les clics sur profils/boutons d'édition/suppression.
 */

public final class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_PROFILE = 1;
    public static final int VIEW_TYPE_ADD = 2;

    /**
     * Copied from the constructor argument, so later changes to the caller's list do not reach the
     * adapter.
     */
    public final ArrayList<UserEntity> profiles;

    public final ProfileSelectionActivity activity;
    /**
     * Set in onCreateViewHolder and read by binding and by ProfileViewHolder.bindAdd, which works
     * because a holder is created before it is bound.
     */
    public Context context;

    /**
     * Compared with each profile's user id to show the active marker; the default NO_ID is -1.
     */
    public long activeUserId = RecyclerView.NO_ID;

    public ProfileAdapter(ArrayList<UserEntity> profiles, ProfileSelectionActivity activity) {
        this.profiles = new ArrayList<>(profiles);
        this.activity = activity;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Both kinds of cell share one layout; the view type passed to the holder decides which
        // listeners it installs.
        View view = LayoutInflater.from(context).inflate(R.layout.item_profile, parent, false);
        return new ProfileViewHolder(this, view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ProfileViewHolder h = (ProfileViewHolder) holder;
        Log.d("ProfileAdapter", "onBindViewHolder - Position: " + position + ", ViewType: " + h.getItemViewType());

        if (h.getItemViewType() == VIEW_TYPE_PROFILE) {
            if (position >= 0 && position < profiles.size()) {
                UserEntity profile = profiles.get(position);
                Log.d("ProfileAdapter", "[ViewHolder] bindProfile: " + profile.getName() + ", pos=" + h.getAdapterPosition());
                h.nameView.setText(profile.getName());
                // Rendre l'avatar focusable par défaut.
                h.avatarView.setFocusable(true);
                h.avatarView.setFocusableInTouchMode(true);

                // état par défaut: icônes masquées, not focusable
                if (h.iconsLayout != null) {
                    // Holders are recycled, so the icons are hidden and made unfocusable here to
                    // reset whatever a previous focus left behind; ProfileFocusListener shows them
                    // again when the avatar gains focus.
                    h.iconsLayout.setVisibility(View.GONE);
                    h.editButton.setFocusable(false);
                    h.editButton.setFocusableInTouchMode(false);
                    h.deleteButton.setFocusable(false);
                    h.deleteButton.setFocusableInTouchMode(false);
                }

                if (h.activeIndicator != null) {
                    h.activeIndicator.setVisibility(profile.getUserId() == h.adapter.activeUserId ? View.VISIBLE : View.GONE);
                }
                // Chargement de l'avatar depuis les ressources drawable
                String avatarName = profile.getAvatar();
                int resId = 0; // 0 signifie "non trouvé"

                if (avatarName != null && !avatarName.isEmpty()) {
                    try {
                        // getIdentifier looks up the stored avatar name among the drawables of the
                        // app package and returns 0 when none matches, so an unknown name ends on
                        // the placeholder below just like a missing one.
                        resId = h.adapter.context.getResources().getIdentifier(
                                avatarName,         // Nom chaîne du fichier drawable
                                "drawable",         // Type de ressource
                                h.adapter.context.getPackageName() // Nom package du context
                        );
                    } catch (Exception e) {
                        // Capturer une exception inattendue
                        // L'identifiant reste 0.
                    }
                }
                if (resId != 0) {
                    // L'identifiant a été trouvé
                    RequestBuilder<Drawable> requestBuilder = Glide.with(h.adapter.context)

                            .load(resId)
                            .placeholder(R.drawable.ic_profile_placeholder);

                    // The placeholder is shown while Glide loads and also if loading fails;
                    // circleCrop makes the drawable round before it goes into the avatar view.
                    requestBuilder = requestBuilder.error(R.drawable.ic_profile_placeholder);
                    requestBuilder.circleCrop().into(h.avatarView);

                } else {
                    // L'identifiant n'a pas été trouvé : placeholder.
                    Log.w("ProfileAdapter", "Avatar name null/vide ou ressource non trouvée pour " + profile.getName() + ". Utilisation du placeholder.");
                    h.avatarView.setImageResource(R.drawable.ic_profile_placeholder);
                }
            } else {
                Log.e("ProfileAdapter", "onBindViewHolder: Position invalide (" + position + ") pour VIEW_TYPE_PROFILE. profiles.size() = " + profiles.size());
            }
        } else if (h.getItemViewType() == VIEW_TYPE_ADD) {
            h.bindAdd(activity);
            if(h.iconsLayout != null) {
                h.iconsLayout.setVisibility(View.GONE);
            }
        } else {
            Log.e("ProfileAdapter", "onBindViewHolder: ViewType inconnu (" + h.getItemViewType() + ") pour la position " + position);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the profile count, for the add cell: with 3 profiles the count is 4,
        // positions 0 to 2 are profiles and position 3 is the add cell; with no profiles, only the
        // add cell remains.
        return profiles.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < profiles.size() ? VIEW_TYPE_PROFILE : VIEW_TYPE_ADD;
    }

}
