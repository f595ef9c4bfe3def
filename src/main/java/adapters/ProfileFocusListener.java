/*
 * Shows and hides a profile cell's edit and delete icons as D-pad focus moves among the avatar and
 * the two icons. The avatar listener (type 0) reveals the icon row and makes both icons focusable,
 * so focus can only reach the icons from the avatar. Each listener, on losing focus, hides the row
 * and makes the icons unfocusable again only when neither of the other two views holds focus, so
 * moving between avatar, edit and delete keeps the row open.
 */
package adapters;

import android.util.Log;
import android.view.View;

public final class ProfileFocusListener implements View.OnFocusChangeListener {
    public final ProfileViewHolder holder;
    /**
     * 0 for the avatar, 1 for the edit icon and any other value for the delete icon, as set in
     * ProfileViewHolder.
     */
    public final int type;
    public ProfileFocusListener(ProfileViewHolder holder, int type){
        this.type = type;
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (type){
            case 0:
                View iconsContainer = holder.iconsLayout;
                View deleteButton = holder.deleteButton;
                View editButton = holder.editButton;
                if (hasFocus) {
                    Log.d("ProfileAdapter", "Avatar a le focus");
                    if (iconsContainer != null) {
                        iconsContainer.setVisibility(View.VISIBLE);
                        editButton.setFocusable(true);
                        editButton.setFocusableInTouchMode(true);
                        deleteButton.setFocusable(true);
                        deleteButton.setFocusableInTouchMode(true);
                    }
                } else {
                    Log.d("ProfileAdapter", "Avatar a perdu le focus");
                    if (iconsContainer != null) {
                        // Checking the icons keeps the row open when focus has just moved from the
                        // avatar to one of them; otherwise the icons would disappear from under
                        // the focus.
                        if (!editButton.hasFocus() && !deleteButton.hasFocus()) {
                            iconsContainer.setVisibility(View.GONE);
                            editButton.setFocusable(false);
                            editButton.setFocusableInTouchMode(false);
                            deleteButton.setFocusable(false);
                            deleteButton.setFocusableInTouchMode(false);
                            Log.d("ProfileAdapter", "Avatar perdu focus & icônes sans focus -> Icônes GONE et NON FOCUSABLE");
                        }
                    }
                }
                break;
            case 1:
                View iconsContainer1 = holder.iconsLayout;
                if (hasFocus) {
                    // An icon can only gain focus after the avatar has made it focusable, so here
                    // only the row's visibility is restored.
                    if (iconsContainer1 != null) iconsContainer1.setVisibility(View.VISIBLE);
                } else {
                    if (iconsContainer1 != null) {
                        // Same rule as for the avatar: hide only if focus did not move to the
                        // avatar or to the delete icon.
                        if (!holder.avatarView.hasFocus() && !holder.deleteButton.hasFocus()) {
                            iconsContainer1.setVisibility(View.GONE);
                            holder.editButton.setFocusable(false);
                            holder.editButton.setFocusableInTouchMode(false);
                            holder.deleteButton.setFocusable(false);
                            holder.deleteButton.setFocusableInTouchMode(false);
                            Log.d("ProfileAdapter", "Edit perdu focus & autres sans focus -> Icônes GONE et NON FOCUSABLE");
                        }
                    }
                }
                break;
            default:
                View iconsContainer2 = holder.iconsLayout;
                if (hasFocus) {
                    if (iconsContainer2 != null) iconsContainer2.setVisibility(View.VISIBLE);
                } else {
                    if (iconsContainer2 != null) {
                        // Mirror of the edit case, with the edit icon checked in place of the
                        // delete icon.
                        if (!holder.avatarView.hasFocus() && !holder.editButton.hasFocus()) {
                            iconsContainer2.setVisibility(View.GONE);
                            holder.editButton.setFocusable(false);
                            holder.editButton.setFocusableInTouchMode(false);
                            holder.deleteButton.setFocusable(false);
                            holder.deleteButton.setFocusableInTouchMode(false);
                            Log.d("ProfileAdapter", "Delete perdu focus & autres sans focus -> Icônes GONE et NON FOCUSABLE");
                        }
                    }
                }
                break;
        }

    }
}
