/*
 * Serves several listener interfaces at once: the constructor's int picks the behaviour and its
 * object becomes the target that methods cast to the screen they act on. The player methods log
 * auto-framerate outcomes or pass an aspect ratio to the video player. The query-text methods run
 * the global search, debouncing typed text through the activity's handler and searching at once on
 * submit. The premium-gate methods either open custom group management for films or show the TV
 * player's programme list. Casts of target are unchecked, so a target that does not match the
 * invoked method fails with a ClassCastException.
 */
package app.callback2;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity;
import com.myapp.wave.R;
import app.ui.DelayedRunnable;
import app.ui.UiActionRunnable;
import android.util.Log;
import com.albevo.wave_iptv.VideoPlayerActivity;
import app.ui.PlayerListener;
import java.util.Locale;
import java.util.ArrayList;
import app.iptv.util.PremiumGateListener;
import app.iptv.util.TimeZoneGuard;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import org.threeten.bp.LocalDate;




/**
 * One callback class shared by many unrelated call sites; {@code kind} selects the behaviour
 * and {@code target} holds the object the callback acts on.
 */
public final class MultiTargetCallback implements PlayerListener, SearchView.OnQueryTextListener, PremiumGateListener {
    /**
     * Only the premium-gate methods read it; 11 selects the films screen and any other value the
     * TV player.
     */
    public final int kind;
    /**
     * Untyped and not final; each method casts it to the class it expects.
     */
    public Object target;
    /**
     * The target comes first and the kind second.
     */
    public MultiTargetCallback(Object scheme, int type) {
        this.kind = type;
        this.target = scheme;
    }

    @Override
    public void setVolume(float f) {
        // Locale.US keeps a decimal point on every device; 23.976f logs "23.98 fps".
        Log.i("VideoPlayerActivity", String.format(Locale.US, "Auto-framerate appliqu\u00e9: %.2f fps", Float.valueOf(f)));
    }

    @Override
    public void setTitle(String str) {
        Log.w("VideoPlayerActivity", "Auto-framerate error: " + str);
    }

    @Override
    public void setSubtitle(String str) {
        Log.w("VideoPlayerActivity", "Auto-framerate warning: ".concat(str));
    }

    /**
     * The int argument is ignored; only the ratio reaches applyAspectRatio.
     */
    @Override
    public void setRatio(float f, int i) {
        ((VideoPlayerActivity) this.target).applyAspectRatio(f);
    }

    // Kind 12: the global search's SearchView: typed text searches after 300 ms, a submit at once.
    @Override
    public boolean onQueryTextChange(String str) {
        // Trimming means spaces never count toward the three-character minimum; "  ab " becomes
        // "ab", length 2, so nothing is scheduled and nothing is cleared.
        String obj = str.trim();
        GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) this.target;
        UiActionRunnable uiActionRunnable = globalSearchActivity.hideRunnable;
        Handler handler = globalSearchActivity.handler;
        // A pending delayed search is cancelled first, so only text left unchanged for 300 ms
        // starts a search.
        if (uiActionRunnable != null) {
            handler.removeCallbacks(uiActionRunnable);
            globalSearchActivity.hideRunnable = null;
        }
        if (obj.length() >= 3) {
            // Stored in hideRunnable so the next change or a submit can cancel it before it runs.
            UiActionRunnable uiActionRunnable2 = new UiActionRunnable(this, obj, 22);
            globalSearchActivity.hideRunnable = uiActionRunnable2;
            handler.postDelayed(uiActionRunnable2, 300L);
        } else if (obj.isEmpty()) {
            // Resetting lastQuery and searchCompleted lets a later submit of the same text run a
            // fresh search.
            globalSearchActivity.query = "";
            globalSearchActivity.lastQuery = "";
            globalSearchActivity.searchCompleted = false;
            String string = globalSearchActivity.getString(R.string.ui_commencez_a_taper_pour_rechercher);
            globalSearchActivity.emptyStateContainer.setVisibility(View.VISIBLE);
            globalSearchActivity.emptyMessageView.setText(string);
            globalSearchActivity.resultsList.setVisibility(View.GONE);
            globalSearchActivity.loadingContainer.setVisibility(View.GONE);
            globalSearchActivity.resultsAdapter.setQuery("");
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String str) {
        // Submit checks the untrimmed length, so "ab " passes here although typing it schedules
        // nothing.
        if (!str.isEmpty() && str.length() >= 3) {
            GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) this.target;
            globalSearchActivity.hideKeyboard2();
            globalSearchActivity.searchView.clearFocus();
            // findEditText may return null, hence the check before clearing focus on the inner
            // field.
            View v = GlobalSearchActivity.findEditText(globalSearchActivity.searchView);
            if (v != null) {
                v.clearFocus();
            }
            // The keyword is recorded on every accepted submit, even when the search itself is
            // skipped.
            globalSearchActivity.viewModel.addSearchKeyword(str);
            Handler handler = globalSearchActivity.handler;
            // The search is skipped only when this exact text already completed; otherwise the
            // pending debounce is dropped so the query does not run twice.
            if (!str.equals(globalSearchActivity.lastQuery) || !globalSearchActivity.searchCompleted) {
                UiActionRunnable uiActionRunnable = globalSearchActivity.hideRunnable;
                if (uiActionRunnable != null) {
                    handler.removeCallbacks(uiActionRunnable);
                    globalSearchActivity.hideRunnable = null;
                }
                globalSearchActivity.startSearch(str);
            }
            // Posted after one second on every accepted submit, whether or not a new search
            // started.
            handler.postDelayed(new DelayedRunnable(globalSearchActivity, 4), 1000L);
        }
        return true;
    }

    // Kind 15: the live player's programme panel, behind the premium gate; kind 11: the films' custom groups.
    @Override
    public void onAccessDenied() {
        // Kind 11 ignores a denial; every other kind only logs it.
        switch (this.kind) {
            case 11:
                return;
        }
        Log.d("VideoPlayerActivity_TV", "Acc\u00e8s aux panneaux lat\u00e9raux refus\u00e9 - utilisateur non premium");
    }

    @Override
    public void onAccessGranted() {
        switch (this.kind) {
            case 11:
                FilmsActivity filmsActivity = (FilmsActivity) this.target;
                // These flags and the saved category are set on the films activity before the
                // management screen starts.
                filmsActivity.groupManagementOpened = true;
                filmsActivity.savedCategory = filmsActivity.currentCategory;
                filmsActivity.reloadPending = true;
                Intent intent = new Intent(filmsActivity, CustomGroupManagementActivity.class);
                intent.putExtra("extra_group_type", "VOD");
                intent.putExtra("extra_entrypoint", "entry_films");
                filmsActivity.startActivity(intent);
                return;
        }
        VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) this.target;
        // Returning early when the list is missing or already in guide mode keeps a repeated grant
        // from resetting the date or replaying the fade-in.
        if (videoPlayerActivity_TV.channelListView2 == null || videoPlayerActivity_TV.inEpgMode) {
            return;
        }
        Log.d("VideoPlayerActivity_TV", "Affichage de la liste des programmes - R\u00e9initialisation \u00e0 aujourd'hui");
        videoPlayerActivity_TV.inEpgMode = true;
        // Each opening resets the selected date to today in the guide's time zone.
        LocalDate now = LocalDate.now(TimeZoneGuard.INSTANCE.systemZone(videoPlayerActivity_TV));
        videoPlayerActivity_TV.selectedDate = now;
        // The adapter takes the date converted by toLocalDate; a null adapter is skipped.
        if (videoPlayerActivity_TV.channelAdapter4 != null) {
            videoPlayerActivity_TV.channelAdapter4.setSelectedDate(VideoPlayerActivity_TV.toLocalDate(now));
        }
        ChaineTVEntity channel = videoPlayerActivity_TV.currentChannel;
        if (channel != null) {
            videoPlayerActivity_TV.scrollToDate(channel);
        }
        // The list is made visible before its fade-in starts so the animation is seen.
        videoPlayerActivity_TV.channelListView2.setVisibility(View.VISIBLE);
        videoPlayerActivity_TV.channelListView2.startAnimation(videoPlayerActivity_TV.channelListFadeInAnimation);
        // With no current channel the list is emptied and only the message shows.
        videoPlayerActivity_TV.loadProgramsForChannel(channel, videoPlayerActivity_TV.selectedDate);
    }
}
