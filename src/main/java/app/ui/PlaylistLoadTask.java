/*
 * Runs one of two steps after a playlist has been loaded, picked by mode. Mode 0 shows a
 * non-cancelable first-user dialog in which a profile name and an avatar are chosen. Its confirm
 * button hands the manager, playlist, flags and dialog to PlaylistCreateListener, which continues
 * the flow. Any other mode names the loaded playlist and passes it to
 * PlaylistManager.onPlaylistReady, or calls complete with no playlist when it is null.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlaylistLoadTask implements Runnable {
    public final int mode;
    public final PlaylistManager host;
    public final PlaylistEntity playlist;
    /**
     * Boxed flag passed through to the next step as keepOpen or keepNavigation; mode 0 unboxes it,
     * so it must be non-null there.
     */
    public final Boolean keepOpen;
    /**
     * Passed through unchanged; the default mode forwards it as hideProgram.
     */
    public final boolean flag;

    public PlaylistLoadTask(PlaylistManager playlistManager, PlaylistEntity playlistEntity, Boolean bool, boolean flag, int mode) {
        this.mode = mode;
        this.host = playlistManager;
        this.playlist = playlistEntity;
        this.keepOpen = bool;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlaylistManager playlistManager = this.host;
                PlaylistEntity playlistEntity = this.playlist;
                Boolean keepOpen = this.keepOpen;
                boolean flag = this.flag;
                M3ULoadingActivity m3ULoadingActivity = playlistManager.activity;
                long l = playlistManager.userId;
                boolean keepOpenValue = keepOpen;
                boolean bl = playlistManager.isUpdate;
                int n = M3ULoadingActivity.REQUEST_CODE;
                m3ULoadingActivity.getClass();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m3ULoadingActivity);
                View view = m3ULoadingActivity.getLayoutInflater().inflate(R.layout.dialog_first_user_setup, null);
                dialogBuilder.setView(view);
                TextInputEditText etFirstProfileName = view.findViewById(R.id.etFirstProfileName);
                TextInputLayout tilFirstProfileName = view.findViewById(R.id.tilFirstProfileName);
                RecyclerView rvFirstAvatars = view.findViewById(R.id.rvFirstAvatars);
                Button btnConfirmFirstSetup = view.findViewById(R.id.btnConfirmFirstSetup);
                // The name field is pre-filled with the main-profile label, and the activity's
                // avatar selection is reset to index 0 before the list is shown.
                etFirstProfileName.setText(m3ULoadingActivity.getString(R.string.btn_profil_principal));
                m3ULoadingActivity.selectedAvatarIndex = 0;
                // Lists 22 avatar drawables in display order; index 0 is profil7, which matches
                // the reset selection.
                List<Integer> avatarResources = Arrays.asList(new Integer[]{R.drawable.profil7, R.drawable.profil8, R.drawable.profil9, R.drawable.profil10, R.drawable.profil11, R.drawable.profil12, R.drawable.profil13, R.drawable.profil14, R.drawable.profil15, R.drawable.profil16, R.drawable.profil17, R.drawable.profil18, R.drawable.profil20, R.drawable.profil21, R.drawable.profil22, R.drawable.profil23, R.drawable.profil1, R.drawable.profil2, R.drawable.profil3, R.drawable.profil4, R.drawable.profil5, R.drawable.profil6});
                // The adapter is stored on the activity, and its clicks go to a
                // LoadingActivityListener in mode 3.
                m3ULoadingActivity.avatarAdapter = new ListSelectionAdapter(new ArrayList<>(avatarResources), new LoadingActivityListener(m3ULoadingActivity, 3));
                // Orientation 0 is horizontal and the layout is not reversed, so the avatars
                // scroll sideways.
                rvFirstAvatars.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(m3ULoadingActivity, 0, false));
                rvFirstAvatars.setAdapter(m3ULoadingActivity.avatarAdapter);
                rvFirstAvatars.setHasFixedSize(true);
                AlertDialog dialog = dialogBuilder.create();
                if (dialog.getWindow() != null) {
                    // The window background is made transparent, so only the inflated layout's own
                    // background shows.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                btnConfirmFirstSetup.setOnClickListener(new PlaylistCreateListener(m3ULoadingActivity, etFirstProfileName, tilFirstProfileName, l, dialog, playlistManager, playlistEntity, keepOpenValue, bl, flag));
                dialog.setOnShowListener(new DialogShowListener4(etFirstProfileName, 0));
                // Not cancelable, so back presses and outside touches do not dismiss the dialog.
                dialog.setCancelable(false);
                dialog.show();
                return;
            }
            default: {
                PlaylistManager playlistManager = this.host;
                PlaylistEntity playlist = this.playlist;
                Boolean keepNavigation = this.keepOpen;
                boolean hideProgram = this.flag;
                if (playlist != null) {
                    String playlistName = playlistManager.playlistName;
                    // A stored name is kept unless it is missing or still starts with "Playlist";
                    // in those cases it becomes "Playlist " plus the id. For example, "Playlist"
                    // with id 5 becomes "Playlist 5", while "Sports" stays as it is.
                    if (playlistName == null || playlistName.startsWith("Playlist")) {
                        playlistName = "Playlist " + playlist.getPlaylistId();
                    }
                    playlist.setName(playlistName);
                    playlistManager.onPlaylistReady(playlist, keepNavigation, playlistManager.isUpdate, hideProgram);
                    return;
                }

                Log.e("LoadM3UTask", "Impossible de récupérer la playlist (ID: " + playlistManager.playlistId + ") après chargement pour la nommer.");
                // Without a playlist the flow still finishes, passing null together with the
                // manager's playlistId.
                playlistManager.complete(keepNavigation, playlistManager.isUpdate, null, playlistManager.playlistId, hideProgram);
                return;
            }
        }
    }
}
