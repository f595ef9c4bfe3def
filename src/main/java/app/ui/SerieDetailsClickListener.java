/*
 * Handles clicks on the series details screen, with the constructor's int choosing the action. 0
 * toggles the summary's auto-scroll lock, 1 toggles the series as a favourite, and any other value
 * opens its trailer. Each action reads its state from the SerieDetailsActivity passed in. The
 * trailer path steps down from a video id to a title search, preferring the installed app over the
 * web at each step.
 */
package app.ui;

import common.ScrollActionRunnable;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.SeriesSummaryScrollView;

public final class SerieDetailsClickListener implements View.OnClickListener {
	public final int mode;
	public final SerieDetailsActivity activity;

	public SerieDetailsClickListener(SerieDetailsActivity serieDetailsActivity, int i) {
		this.mode = i;
		this.activity = serieDetailsActivity;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		int i = this.mode;
		SerieDetailsActivity context = this.activity;
		switch (i) {
			case 0:
				SeriesSummaryScrollView seriesSummaryScrollView = context.summaryView;
				if (seriesSummaryScrollView != null) {
					// summaryLocked flips on each click. When locked, auto-scroll is re-enabled
					// and restarted only if the text exceeds maxCollapsedLines: through
					// scheduleAutoScroll when a scroll is pending, otherwise by posting
					// ScrollActionRunnable. When unlocked, scrolling stops and the lock is set.
					if (context.summaryLocked) {
						if (!seriesSummaryScrollView.autoScrollEnabled) {
							seriesSummaryScrollView.autoScrollEnabled = true;
						}
						if (seriesSummaryScrollView.autoScrollEnabled && seriesSummaryScrollView.getLineCount() > seriesSummaryScrollView.maxCollapsedLines) {
							if (seriesSummaryScrollView.autoScrollPending) {
								seriesSummaryScrollView.scheduleAutoScroll();
							} else {
								seriesSummaryScrollView.post(new ScrollActionRunnable(seriesSummaryScrollView, 1));
							}
						}
						context.summaryLocked = false;
						return;
					}
					seriesSummaryScrollView.autoScrollEnabled = false;
					seriesSummaryScrollView.stopScrolling();
					context.summaryLocked = true;
					return;
				}
				return;
			case 1:
				Log.d("SerieDetailsActivity", "[FAVORI] Clic sur le bouton Favori détecté");
				Log.d("SerieDetailsActivity", "[FAVORI] toggleFavorite() appelé");
				SerieEntity serieEntity = context.serie;
				if (serieEntity != null) {
					int seriesId = serieEntity.seriesId;
					FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
					// The result goes to FavoriteConsumer along with the series id and the
					// manager. A missing serie only logs an error and shows a toast.
					FavoritesManager.getInstance(context).toggleFavorite(seriesId, new FavoriteConsumer(context, seriesId, favoritesManager));
					return;
				}
				Log.e("SerieDetailsActivity", "[FAVORI] toggleFavorite: serieInfo null");
				Toast.makeText(context, context.getString(R.string.toast_impossible_de_modifier_les_favoris_info_manquante), Toast.LENGTH_SHORT).show();
				return;
			default:
				Log.d("SerieDetailsActivity", "Clic sur le bouton bande-annonce détecté");
				String trailerUrl = context.serie != null ? context.serie.trailerUrl : null;
				Log.d("SerieDetailsActivity", "Tentative de lecture de la bande-annonce pour la série. URL: " + trailerUrl);
				long currentTimeMillis = System.currentTimeMillis();
				// Extract the YouTube video id; any other non-empty value is used as the id itself.
				String videoId = trailerUrl;
				// Example: watch?v=abc123&t=5 yields abc123, and youtu.be/xyz yields xyz. A URL
				// ending in v= splits into a single element, so the index throws and the id
				// becomes null, and the title search runs instead.
				if (trailerUrl != null && !trailerUrl.isEmpty()) {
					try {
						if (trailerUrl.contains("v=")) {
							videoId = trailerUrl.split("v=")[1];
							int indexOf = videoId.indexOf('&');
							if (indexOf != -1) {
								videoId = videoId.substring(0, indexOf);
							}
						} else if (trailerUrl.contains("youtu.be/")) {
							videoId = trailerUrl.split("youtu.be/")[1];
						}
						Log.d("SerieDetailsActivity", "[TIMER] extractYouTubeId SUCCESS: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
					} catch (Exception e) {
						Log.d("SerieDetailsActivity", "[TIMER] extractYouTubeId FAILED: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
						videoId = null;
					}
				} else {
					videoId = null;
				}
				try {
					if (videoId != null && !videoId.isEmpty()) {
						// The app intent is used only when an activity resolves for it; otherwise
						// the web watch URL is opened with the same flags.
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube:" + videoId));
						intent.setPackage("com.google.android.youtube");
						intent.addFlags(1342210048);
						if (intent.resolveActivity(context.getPackageManager()) != null) {
							context.startActivity(intent);
							return;
						}
						Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + videoId));
						intent2.addFlags(1342210048);
						context.startActivity(intent2);
						return;
					}
					// The search term is the title, or else the original title. When both are
					// missing, only a warning is logged.
					String searchName = "";
					SerieEntity serieEntity2 = context.serie;
					if (serieEntity2 != null) {
						if (serieEntity2.title != null && !serieEntity2.title.isEmpty()) {
							searchName = context.serie.title;
						} else if (context.serie.originalTitle != null && !context.serie.originalTitle.isEmpty()) {
							searchName = context.serie.originalTitle;
						}
					}
					if (!searchName.isEmpty()) {
						Log.d("SerieDetailsActivity", "Aucun ID de trailer, recherche de '" + searchName + " trailer' sur YouTube.");
						Intent intent3 = new Intent("android.intent.action.SEARCH");
						intent3.setPackage("com.google.android.youtube");
						String string = context.getString(R.string.search_trailer);
						intent3.putExtra("query", searchName + " " + string);
						intent3.addFlags(1342210048);
						if (intent3.resolveActivity(context.getPackageManager()) != null) {
							context.startActivity(intent3);
							return;
						}
						// Web fallback: the name and the localized trailer word are URL-encoded
						// into the query parameter.
						Intent intent4 = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(searchName + " " + string)));
						intent4.addFlags(1342210048);
						context.startActivity(intent4);
						return;
					}
					Log.w("SerieDetailsActivity", "Impossible de lancer la recherche de bande-annonce car le nom de la série est manquant.");
					return;
				} catch (ActivityNotFoundException e) {
					Log.e("SerieDetailsActivity", "Impossible de lancer YouTube.", e);
					Toast.makeText(context, context.getString(R.string.toast_youtube_not_found), Toast.LENGTH_SHORT).show();
					return;
				}
		}
	}
}
