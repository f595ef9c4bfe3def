/*
 * Receives an asynchronous result for one of two activities, chosen by mode. Mode 0 takes a
 * Boolean favourite flag for SerieDetailsActivity, logs it, stores it and refreshes the favourite
 * button. Any other mode takes a re-authentication JSONObject for VideoPlayerActivity and
 * schedules a PlayerActionTask on the UI thread, with code 20 for a non-null result and 21 for
 * null.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.function.Consumer;

import org.json.JSONObject;
import com.albevo.wave_iptv.SerieDetailsActivity;

public final class ResultConsumer implements Consumer {
				public final int mode;
				public final BaseActivity activity;
				public ResultConsumer(BaseActivity baseActivity, int i) {
					this.mode = i;
					this.activity = baseActivity;
				}

				@Override
				public void accept(Object obj) {
					BaseActivity activity = this.activity;
					int i = mode;
					
					switch (i) {
					case 0: {
						// The casts here require that mode 0 is built with a SerieDetailsActivity
						// and fed Boolean values; any other type throws ClassCastException.
						Boolean isFav = (Boolean) obj;
						Log.d("SerieDetailsActivity", "[FAVORI] refreshFavoriteState: Série " + ((SerieDetailsActivity) activity).serie.seriesId + " favori=" + isFav);
						((SerieDetailsActivity) activity).initialized = isFav;
						((SerieDetailsActivity) activity).updateFavoriteButton(isFav);
						break;
					}
					default: {
						JSONObject jsonObject = (JSONObject) obj;
						boolean success = false;
						// A null JSON result counts as a failed re-authentication. Either way
						// PlayerActionTask runs on the UI thread.
						if (jsonObject != null) {
							success = true;
						}
					if (success) {
							((VideoPlayerActivity) activity).runOnUiThread(new PlayerActionTask(((VideoPlayerActivity) activity), 20));
						} else {
							Log.e("VideoPlayerActivity", "Échec de la réauthentification");
							((VideoPlayerActivity) activity).runOnUiThread(new PlayerActionTask(((VideoPlayerActivity) activity), 21));
						}
						break;
					}
					}
				}
			}
