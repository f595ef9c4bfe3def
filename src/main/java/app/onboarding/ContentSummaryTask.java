/*
 * Runs one of two UI actions picked by mode. Mode 0 builds a non-cancelable summary dialog showing
 * film, series and channel counts from PlaylistCounts, wires its OK button to
 * DialogButtonClickListener and posts an OnboardingTaskRunner 3 seconds later on the same dialog.
 * Any other mode leaves onboarding: it logs analytics, starts the films screen when films exist or
 * MainActivity2 with the EPG target otherwise, then finishes the activity with a fade.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.MainActivity2;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


public final class ContentSummaryTask implements Runnable {

    private final AppIntroActivity activity;
    private final PlaylistCounts state;
    private final int mode;

    public ContentSummaryTask(AppIntroActivity activity, PlaylistCounts state, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        PlaylistCounts inputData = this.state;
        switch (mode) {
            case 0:
                // A null parent is passed because the view becomes the dialog's content through
                // setView rather than being attached to an existing layout.
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_content_summary, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(dialogView);
                // Back presses and outside touches cannot close the dialog, so it stays until code
                // closes it.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                TextView tvFilmsCount = dialogView.findViewById(R.id.tvFilmsCount);
                TextView tvSeriesCount = dialogView.findViewById(R.id.tvSeriesCount);
                TextView tvChannelsCount = dialogView.findViewById(R.id.tvChannelsCount);
                LinearLayout llFilmsStats = dialogView.findViewById(R.id.llFilmsStats);
                LinearLayout llSeriesStats = dialogView.findViewById(R.id.llSeriesStats);
                LinearLayout llChannelsStats = dialogView.findViewById(R.id.llChannelsStats);
                Button btnOk = dialogView.findViewById(R.id.btnSummaryOk);
                // Each stats row is shown only when its count is positive, and the label switches
                // to plural above 1; e.g. 1 gives the singular string and 5 the plural, while 0
                // leaves the row at the layout's default visibility.
                if (inputData.filmsCount > 0) {
                    llFilmsStats.setVisibility(View.VISIBLE);
                    String filmsLabel = inputData.filmsCount > 1 ? activity.getString(R.string.content_films_plural) : activity.getString(R.string.content_films_singular);
                    tvFilmsCount.setText(inputData.filmsCount + " " + filmsLabel);
                }
                if (inputData.seriesCount > 0) {
                    llSeriesStats.setVisibility(View.VISIBLE);
                    String seriesLabel = inputData.seriesCount > 1 ? activity.getString(R.string.content_series_plural) : activity.getString(R.string.content_series_singular);
                    tvSeriesCount.setText(inputData.seriesCount + " " + seriesLabel);
                }
                if (inputData.channelsCount > 0) {
                    llChannelsStats.setVisibility(View.VISIBLE);
                    String channelsLabel = inputData.channelsCount > 1 ? activity.getString(R.string.content_channels_plural) : activity.getString(R.string.content_channels_singular);
                    tvChannelsCount.setText(inputData.channelsCount + " " + channelsLabel);
                }
                // The button listener gets the same dialog instance as the delayed task below, so
                // both act on one dialog.
                btnOk.setOnClickListener(new DialogButtonClickListener(activity, dialog, 4));
                dialog.show();
                Log.d("AppIntroActivity", "Content summary dialog shown");
                Handler handler = new Handler(Looper.getMainLooper());
                // Nothing here cancels this post, so it runs 3000 ms after show whether or not the
                // button was pressed first.
                handler.postDelayed(new OnboardingTaskRunner(activity, dialog, 16), 3000);
                break;
            default:
                Log.d("AppIntroActivity", "Navigation UI thread - début");
                Intent intent;
                // Zero or negative films picks the EPG route; e.g. 0 films and 40 channels opens
                // MainActivity2 with navigateTo set to "epg".
                if (inputData.filmsCount <= 0) {
                    Log.d("AppIntroActivity", "Navigation vers MainActivity2 (EPG) - aucun film détecté");
                    activity.analytics.logMainInterfaceReached();
                    intent = new Intent(activity, MainActivity2.class);
                    intent.putExtra("navigateTo", "epg");
                    activity.startActivity(intent);
                    activity.finish();
                    // Called after finish so the fade applies to leaving this activity as well as
                    // entering the next one; both branches use the same animations.
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Log.d("AppIntroActivity", "Navigation vers FilmsActivity - contenu VOD disponible");
                    activity.analytics.logMainInterfaceReached();
                    // The films screen is started with no extras, unlike the EPG route.
                    intent = new Intent(activity, FilmsActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                Log.d("AppIntroActivity", "Navigation UI thread - intent lancé et finish() appelé");
                break;
        }
    }
}
