/*
 * Receives asynchronous results for two callers. For FilmsActivity it handles one page load of a
 * films section. Kind 0 appends the loaded items and updates the section's counts and views, while
 * kind 1 logs a failure. Both first clear the section's loading flag and ignore requests that
 * FilmsActivity no longer reports as current. For GlobalSearchAdapter it takes a channel's EPG
 * programs and picks the one running at the stored time. It then fills the row's title,
 * description, live indicator and progress bar, and asks the adapter to schedule a refresh.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import app.iptv.util.DateUtils;
import functions.ResultConsumer;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Result callback with several kinds:
 *   Kind 0: a page of items loaded for a films section
 *   Kind 1: loading a films section failed
 *   Other kinds: EPG programs of a channel in the global search results
 */
public final class ResultHandler implements ResultConsumer {

    /**
     * Meanings depend on the constructor. owner is the activity or the adapter, and holder is the
     * section or the view holder. value is the search query or the channel. timeMillis and
     * endMillis are the request window, or the time to test against and a refresh token.
     */
    public final int kind;
    public final Object owner;
    public final Object holder;
    public final long timeMillis;
    public final long endMillis;
    public final Serializable value;

    public ResultHandler(FilmsActivity activity, SourceKey source, long startTime, long endTime, String searchQuery, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.holder = source;
        this.timeMillis = startTime;
        this.endMillis = endTime;
        this.value = searchQuery;
    }

    /**
     * Always kind 2. calledMillis becomes the time the programs are tested against, and nowMillis
     * is passed on unchanged as the refresh token.
     */
    public ResultHandler(GlobalSearchAdapter owner, long calledMillis, GlobalSearchViewHolder highlightHolder, ChaineTVEntity displayHolder, long nowMillis) {
        this.kind = 2;
        this.owner = owner;
        this.timeMillis = calledMillis;
        this.holder = highlightHolder;
        this.value = displayHolder;
        this.endMillis = nowMillis;
    }

    @Override
    public final void accept(Object result) {
        Serializable serial = value;
        Object object = holder;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                List programs = (List) result;
                DecelerateInterpolator interpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                FilmsActivity filmsActivity = (FilmsActivity) owner;
                SourceKey source = (SourceKey) object;
                // loading is cleared before the currency check, so even a stale response lets the
                // section request again.
                source.loading = false;

                long endTime = endMillis;
                String searchQuery = (String) serial;
                // After that, results for a request whose times or query no longer match are
                // dropped.
                if (!filmsActivity.isRequestCurrent(timeMillis, endTime, searchQuery)) {
                    return;
                }

                if (!programs.isEmpty()) {
                    ArrayList sourceItems = source.items;
                    if (!programs.isEmpty()) {
                        sourceItems.addAll(programs);
                        // loadedCount follows the list size, and hasMore compares it with
                        // totalCount. For example, 40 loaded of 100 leaves hasMore true, while 100
                        // of 100 sets it false.
                        source.loadedCount = sourceItems.size();
                    }
                    source.hasMore = source.loadedCount < source.totalCount;
                    FocusableListState docFilmsAdapter = filmsActivity.sectionsAdapter;
                    if (docFilmsAdapter != null) {
                        // The bound view holder is looked up by section id. If it or its item
                        // holder is gone, the section is found again by id and rebound at its
                        // current index, which may have moved.
                        SectionGroupViewHolder sectionViewHolder = (SectionGroupViewHolder) docFilmsAdapter.viewHolders.get(source.id);
                        FilmItemHolder findFocus;
                        if (sectionViewHolder == null || (findFocus = sectionViewHolder.itemHolder) == null) {
                            SourceKey movedSource = docFilmsAdapter.findSection(source.id);
                            if (movedSource != null) {
                                int newPosition = docFilmsAdapter.sections.indexOf(movedSource);
                                if (newPosition >= 0) {
                                    docFilmsAdapter.notifyItemChanged(newPosition);
                                }
                            }
                        } else {
                            // When the row is bound, the new items are appended in place. The
                            // count label is then set with the refreshed section's item count and
                            // totalCount as its two arguments.
                            findFocus.appendItems(programs);
                            SourceKey updatedSource2 = docFilmsAdapter.findSection(source.id);
                            if (updatedSource2 != null) {
                                Object[] countArgs = {Integer.valueOf(updatedSource2.items.size()), updatedSource2.totalCount};
                                String sectionCountText = docFilmsAdapter.context.getString(R.string.grouped_section_count, countArgs);
                                sectionViewHolder.countText.setText(sectionCountText);
                            }
                            // SectionUpdateTask is posted to the row list rather than run now.
                            SectionUpdateTask sectionUpdateTask = new SectionUpdateTask(sectionViewHolder, 0);
                            sectionViewHolder.rowList.post(sectionUpdateTask);
                        }
                        // Only the currently selected section also refreshes the activity's
                        // selected-section display, using the current focus state.
                        if (source == filmsActivity.selectedSection) {
                            filmsActivity.refreshSelectedSection(source, filmsActivity.focusState);
                        }
                    }
                    return;
                }
                // An empty page ends paging: hasMore becomes false and nothing is redrawn.
                source.hasMore = false;
                return;

            case 1:
                Throwable error = (Throwable) result;
                DecelerateInterpolator ignored1 = FilmsActivity.DECELERATE_INTERPOLATOR;
                FilmsActivity filmsActivity2 = (FilmsActivity) owner;
                ((SourceKey) object).loading = false;
                // Failures are logged only for a current request; stale ones are silent.
                if (filmsActivity2.isRequestCurrent(timeMillis, endMillis, (String) serial)) {
                    Log.e("FilmsActivity", "Failed to load section page", error);
                }
                return;

            default:
                List current = (List) result;
                GlobalSearchAdapter adapter = (GlobalSearchAdapter) owner;
                EPGEntity programItem = null;

                // Finds the first program running at timeMillis
                Iterator<EPGEntity> iterator = current.iterator();
                // Scans in list order and keeps the first program whose parsed start and stop are
                // both positive and contain timeMillis. Start is inclusive and stop exclusive. For
                // example, with timeMillis 1000, a program from 500 to 1000 is skipped and one
                // from 1000 to 2000 matches.
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    EPGEntity epg = iterator.next();
                    long startMillis = DateUtils.parseMillis(epg.start);
                    long stopMillis = DateUtils.parseMillis(epg.stop);
                    androidx.media3.transformer.i_2.v(new StringBuilder("[EPG] Test program: ").append(epg.title)
                            .append(" start=").append(startMillis).append(" stop=").append(stopMillis).append(" now="), timeMillis,
                            "GlobalSearchAdapter");
                    if (startMillis > 0 && stopMillis > 0 && timeMillis >= startMillis && timeMillis < stopMillis) {
                        programItem = epg;
                        break;
                    }
                }

                GlobalSearchViewHolder viewHolder = (GlobalSearchViewHolder) object;
                ChaineTVEntity item = (ChaineTVEntity) serial;
                // endMillis is passed unchanged to scheduleProgramRefresh as the row's token.
                long token = endMillis;
                // A matched program with a null title is handled the same as no match.
                if (programItem != null && programItem.title != null) {
                    if (viewHolder.programTitle != null) {
                        viewHolder.programTitle.setText(programItem.title);
                    }
                    if (viewHolder.programDescription != null) {
                        viewHolder.programDescription.setText(programItem.description != null ? programItem.description : "");
                    }
                    long liveStart = DateUtils.parseMillis(programItem.start);
                    long liveStop = DateUtils.parseMillis(programItem.stop);
                    View liveView = viewHolder.liveIndicator;
                    ProgressBar progressView = viewHolder.progressBar;
                    // Rechecks the window with the same bounds before showing the indicators. The
                    // visibility values 0 and 8 are View.VISIBLE and View.GONE.
                    if (liveStart > 0 && liveStop > 0 && timeMillis >= liveStart && timeMillis < liveStop) {
                        if (liveView != null) {
                            liveView.setVisibility(0);
                            Log.d("GlobalSearchAdapter", "[LIVE] Affichage indicateur LIVE pour " + item.getName());
                        }
                        if (progressView != null) {
                            progressView.setVisibility(0);
                            long duration = liveStop - liveStart;
                            long elapsed = timeMillis - liveStart;
                            if (duration > 0) {
                                // Progress is the whole percentage elapsed, computed in long
                                // before the int cast. For example, start 0, stop 3600000 and
                                // timeMillis 900000 give 900000 * 100 / 3600000 = 25.
                                int progress = (int) ((elapsed * 100) / duration);
                                progressView.setProgress(progress);
                                Log.d("GlobalSearchAdapter", "[PROGRESS] " + item.getName() + " : " + progress + "%");
                            } else {
                                progressView.setProgress(0);
                                Log.d("GlobalSearchAdapter", "[PROGRESS] Durée nulle pour " + item.getName());
                            }
                        }
                    } else {
                        if (liveView != null) {
                            liveView.setVisibility(8);
                        }
                        if (progressView != null) {
                            progressView.setVisibility(8);
                        }
                        Log.d("GlobalSearchAdapter", "[LIVE] PAS de live pour " + item.getName() + " (startMillis=" + liveStart + ", stopMillis=" + liveStop + ", now=" + timeMillis + ")");
                    }
                    // The program's raw stop string is passed along. With no match, null is passed
                    // instead.
                    adapter.scheduleProgramRefresh(viewHolder, token, item.epgChannelId, programItem.stop);
                    return;
                }

                // With no current program, shows the no_current_program text, clears the
                // description and hides both indicators.
                if (viewHolder.programTitle != null) {
                    viewHolder.programTitle.setText(R.string.no_current_program);
                }
                if (viewHolder.programDescription != null) {
                    viewHolder.programDescription.setText("");
                }
                View liveView2 = viewHolder.liveIndicator;
                if (liveView2 != null) {
                    liveView2.setVisibility(8);
                }
                ProgressBar progressView2 = viewHolder.progressBar;
                if (progressView2 != null) {
                    progressView2.setVisibility(8);
                }
                adapter.scheduleProgramRefresh(viewHolder, token, item.epgChannelId, null);
                return;
        }
    }
}
