/*
 * Reacts to values observed by the profile selection screen, with the mode set at construction
 * choosing how each value is cast and used. The branches open the intro screen, diff the profile
 * list into its adapter and leave the screen once a profile is chosen. Others show a playlist
 * picker dialog, toast messages, label and enable the playlist selector, and mark the active user.
 * Each branch works on fields of the one activity passed in, so those fields must be ready before
 * the first value arrives.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.SplashActivity;
import adapters.ProfileAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ProfileSelectionObserver implements Observer<Object> {
    /**
     * 0 intro check, 1 profile list, 2 selection done, 3 playlist dialog, 4 toast, 5 selector
     * label, 6 playlist list, and any other value the active user id.
     */
    public final int mode;
    public final com.albevo.wave_iptv.ProfileSelectionActivity activity;

    public ProfileSelectionObserver(ProfileSelectionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        ProfileSelectionActivity activity = this.activity;
        switch (mode) {
            case 0:
                Boolean introRequired = (Boolean) obj;

                // Only an explicit TRUE starts onboarding; null and false are ignored. The current
                // screen is finished so that going back does not return to it.
                if (Boolean.TRUE.equals(introRequired)) {
                    Intent introIntent = new Intent().setClassName(activity, SplashActivity.ONBOARDING);
                    introIntent.putExtra("skip_welcome_slide", true);
                    activity.startActivity(introIntent);
                    activity.finish();
                }
                return;
            case 1:
                List profiles = (List) obj;

                ProfileAdapter adapter = activity.profileAdapter;

                // The old list is copied before adapter.profiles changes, because the diff has to
                // compare the old contents with the new ones.
                ArrayList oldList = new ArrayList<>(adapter.profiles);
                ArrayList newList = new ArrayList<>();
                // A null value gives an empty new list, so the diff removes every row.
                if (profiles != null) newList.addAll(profiles);

                DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(oldList, newList, 1));

                // The backing list is replaced before dispatchUpdatesTo, so the adapter already
                // holds the new data when the change notifications arrive.
                adapter.profiles.clear();
                adapter.profiles.addAll(newList);
                result.dispatchUpdatesTo(adapter);

                // The follow-up task is queued on the list's thread instead of run now, and it is
                // skipped when there are no profiles.
                if (profiles != null && !profiles.isEmpty()) activity.profileList.post(new ViewActionTask(activity, profiles, 9));

                return;
            case 2:
                Boolean profileSelected = (Boolean) obj;

                if (profileSelected != null && profileSelected) {
                    // When the screen was started for a result, RESULT_OK goes back to the caller;
                    // otherwise the main screen is opened directly.
                    if (activity.getCallingActivity() != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        activity.openMainScreen();
                    }
                }
                return;
            case 3:
                List<PlaylistEntity> playlistsForUser = (List<PlaylistEntity>) obj;

                // With nothing to choose from, no dialog is shown.
                if (playlistsForUser == null || playlistsForUser.isEmpty() || playlistsForUser.isEmpty()) {
                    return;
                }

                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogView = inflater.inflate(R.layout.dialog_multiple_playlist_selection, null);
                RecyclerView rvDialogPlaylists = dialogView.findViewById(R.id.rvDialogPlaylists);
                Button btnDialogCancel = dialogView.findViewById(R.id.btnDialogCancel);
                TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);

                // The one-slot array lets the selection callback built below reach the dialog,
                // which is only created later.
                final AlertDialog[] dialogHolder = new AlertDialog[1];

                if (tvDialogTitle != null) tvDialogTitle.setText(activity.getString(R.string.dialog_choisir_playlist_title));

                MultiViewAdapter dialogAdapter = new MultiViewAdapter(2, new PlaylistSelectionCallback(activity, dialogHolder), (List) playlistsForUser);
                rvDialogPlaylists.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
                rvDialogPlaylists.setAdapter(dialogAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.PlaylistSelectionDialogTheme);
                builder.setView(dialogView);
                builder.setCancelable(true);

                AlertDialog localDialog = builder.create();
                // The holder is filled before show, so the callback created earlier can reach this
                // dialog.
                dialogHolder[0] = localDialog;

                btnDialogCancel.setOnClickListener(new ViewClickHandler(activity, localDialog, 27));

                // Runs when the cancelable dialog is cancelled, for example by the back key.
                localDialog.setOnCancelListener(new DialogDismissListener(activity, 0));
                // The focus request is posted, so it runs after this method has shown the dialog.
                rvDialogPlaylists.post(new RecyclerFocusRunnable(rvDialogPlaylists, 6));

                localDialog.show();
                return;
            case 4:
                String message = (String) obj;

                // Null or empty messages show nothing.
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                return;
            case 5:
                String selectedPlaylistName = (String) obj;
                TextView spinner = activity.playlistSelector;
                // Null means no playlist is selected, so the prompt string is shown instead.
                if (selectedPlaylistName == null) {
                    spinner.setText(activity.getString(R.string.text_selectionner_une_playlist));
                } else {
                    spinner.setText(selectedPlaylistName);
                }

                return;
            case 6:
                List<PlaylistEntity> playlistsForSpinner = (List<PlaylistEntity>) obj;

                if (playlistsForSpinner != null) {
                    // The observed list is stored by reference. An empty list disables the
                    // selector and dims it to half opacity.
                    activity.playlists = playlistsForSpinner;
                    activity.playlistSelector.setEnabled(!playlistsForSpinner.isEmpty());
                    activity.playlistSelector.setAlpha(!playlistsForSpinner.isEmpty() ? 1.0f : 0.5f);
                } else {
                    // Null clears the current list in place rather than replacing it.
                    activity.playlists.clear();
                    activity.playlistSelector.setEnabled(false);
                    activity.playlistSelector.setAlpha(0.5f);
                }
                return;
            default:
                Long activeUserId = (Long) obj;

                // Null and -1 both set the active user to -1; in either case every row is rebound
                // so the highlight follows the change.
                if (activeUserId != null && activeUserId != -1L) {
                    activity.profileAdapter.activeUserId = activeUserId;
                    activity.profileAdapter.notifyDataSetChanged();
                } else {
                    activity.profileAdapter.activeUserId = -1L;
                    activity.profileAdapter.notifyDataSetChanged();
                }
                return;
        }
    }
}
