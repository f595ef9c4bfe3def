/*
 * Feeds a RecyclerView with one channel's programme guide for a single day. updateSchedule sorts
 * the incoming programmes, clips them to the day, inserts placeholder entries for holes of ten
 * minutes or more and records which row is live. onBindViewHolder then renders each row with its
 * time range, duration, live progress and catch-up icon. From construction, a single-thread
 * scheduler runs UiTaskRunnable every ten seconds. It is shut down when the adapter leaves its
 * RecyclerView and recreated when the adapter is attached again. date and channel are shared by
 * the schedule builder and the binder, so both read the same day and catch-up settings.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.iptv.util.IptvUtils;
import app.iptv.util.ProgressWindow;
import app.iptv.util.ProgramStatus;
import stringutil.KeyBuilder;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ProgramGuideAdapter2 extends ListAdapter<EpgProgram, RecyclerView.ViewHolder> {
	/**
	 * Longest placeholder entry; longer holes are split into one-hour pieces.
	 */
	public static final long maxChunkMillis = TimeUnit.HOURS.toMillis(1L);
	/**
	 * A hole between programmes that is shorter than this is absorbed instead of getting a
	 * placeholder.
	 */
	public static final long minGapMillis = TimeUnit.MINUTES.toMillis(10);
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public ScheduledExecutorService scheduler;
	public LocalDate date;
	public final VideoPlayerActivity_TV activity;
	public ChaineTVEntity channel;
	public final SimpleDateFormat timeFormat;
	public MarkerInterface2 programClickListener;
	/**
	 * Position of the live programme in the submitted list, or -1 when the page is not today or
	 * nothing found is airing.
	 */
	public int currentIndex = -1;

	public ProgramGuideAdapter2(VideoPlayerActivity_TV videoPlayerActivity_TV, LocalDate localDate, ChaineTVEntity chaineTVEntity) {
		super(new DiffCallback(6));
		this.activity = videoPlayerActivity_TV;
		this.date = localDate;
		this.channel = chaineTVEntity;
		// Times are rendered in the device's default zone, using the pattern IptvUtils returns for
		// this activity.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(IptvUtils.getTimeFormatPattern(videoPlayerActivity_TV), Locale.getDefault());
		this.timeFormat = simpleDateFormat;
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		this.scheduler = newSingleThreadScheduledExecutor;
		newSingleThreadScheduledExecutor.scheduleAtFixedRate(new UiTaskRunnable(this, 7), 0L, 10L, TimeUnit.SECONDS);
	}

	// Fills [start, end) with "not available" placeholder entries of at most one hour each.
	public final ArrayList buildGapPrograms(long start, long end) {
		ArrayList arrayList = new ArrayList();
		if (end <= start) {
			return arrayList;
		}
		long millis = maxChunkMillis;
		long chunkStart = start;
		while (chunkStart < end) {
			// Example: start 20:00 and end 22:30 give 20:00-21:00, 21:00-22:00 and 22:00-22:30.
			// Each id is built from the chunk start with the gap_ prefix, so every chunk gets a
			// different id.
			long chunkEnd = Math.min(end, chunkStart + millis);
			long chunkLength = chunkEnd - chunkStart;
			// Only reachable when chunkStart plus one hour overflows long; returning here keeps
			// chunkStart from moving backwards and looping.
			if (chunkLength <= 0) {
				return arrayList;
			}
			long currentTimeMillis = System.currentTimeMillis();
			// A placeholder is marked current only on today's page, and only for the chunk that
			// contains the present moment.
			boolean isCurrent = this.date != null && date.equals(LocalDate.now()) && currentTimeMillis >= chunkStart && currentTimeMillis < chunkEnd;
			Context context = this.activity;
			String string = context.getString(R.string.btn_programme_indisponible);
			String string2 = context.getString(R.string.text_information_non_disponible);
			arrayList.add(new EpgProgram(KeyBuilder.buildId(chunkStart, "gap_"), string, string2, chunkStart, chunkEnd, isCurrent));
			chunkStart = chunkEnd;
		}
		return arrayList;
	}

	public final void updateSchedule(ArrayList list, ChaineTVEntity chaineTVEntity) {
		this.channel = chaineTVEntity;
		ArrayList arrayList = new ArrayList(list);
		// Sorts a copy, so the caller's list is untouched. The cursor logic below walks the
		// programmes in this order and expects each start to be at or after the previous one.
		Collections.sort(arrayList, Comparator.comparingLong(new StreamIdExtractor()));
		LocalDate localDate = this.date;
		VideoPlayerActivity_TV context = this.activity;
		// The day runs from midnight to the next midnight in the zone of the TV time formatter.
		// With no date, both bounds are 0, which triggers the fallback window below.
		long rangeStart = localDate == null ? 0L : localDate.atStartOfDay(ZoneId.of(IptvUtils.getTvTimeFormatter(context).getId())).toInstant().toEpochMilli();
		LocalDate localDate2 = this.date;
		long rangeEnd = localDate2 == null ? 0L : localDate2.plusDays(1L).atStartOfDay(ZoneId.of(IptvUtils.getTvTimeFormatter(context).getId())).toInstant().toEpochMilli();
		// Without a valid day, show a window from one hour ago to five hours ahead.
		if (rangeStart >= rangeEnd) {
			rangeStart = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1L);
			rangeEnd = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5L);
		}
		ArrayList arrayList2 = new ArrayList();
		Iterator it = arrayList.iterator();
		long cursor = rangeStart;
		while (true) {
			if (!it.hasNext()) {
				break;
			}
			EpgProgram epgProgram = (EpgProgram) it.next();
			// Skips programmes of zero or negative length and any programme starting at or after
			// the end of the range.
			if (epgProgram.endMs <= epgProgram.startMs || epgProgram.startMs >= rangeEnd) {
				continue;
			} else {
				long programStart = epgProgram.startMs;
				long programEnd = epgProgram.endMs;
				long minGap = minGapMillis;
				// cursor marks where coverage ends. Example with the range starting at 00:00: a
				// programme at 00:05 leaves a 5-minute hole, so cursor just jumps to 00:05. A
				// programme at 00:30 first gets a 00:00-00:30 placeholder.
				if (programStart - cursor >= minGap) {
					long gapEnd = Math.min(programStart, rangeEnd);
					arrayList2.addAll(buildGapPrograms(cursor, gapEnd));
					cursor = gapEnd;
				} else if (programStart > cursor) {
					cursor = programStart;
				}
				// A programme that only overlaps the range is kept whole, but cursor advances only
				// to the clipped end. A programme ending at or before rangeStart is dropped here.
				long clippedStart = Math.max(programStart, rangeStart);
				long clippedEnd = Math.min(programEnd, rangeEnd);
				if (clippedEnd > clippedStart) {
					arrayList2.add(epgProgram);
					cursor = clippedEnd;
				}
				if (cursor >= rangeEnd) {
					break;
				}
			}
		}
		// An empty result becomes placeholders for the whole range. Otherwise, a trailing hole of
		// ten minutes or more is filled up to rangeEnd.
		if (arrayList2.isEmpty()) {
			arrayList2.addAll(buildGapPrograms(rangeStart, rangeEnd));
		} else if (rangeEnd - cursor >= minGapMillis) {
			arrayList2.addAll(buildGapPrograms(cursor, rangeEnd));
		}
		submitList(arrayList2);
		// The live index is recomputed after every submission, and only for today. It takes the
		// first entry whose ProgressWindow is active.
		this.currentIndex = -1;
		LocalDate localDate3 = this.date;
		if (localDate3 == null || !localDate3.equals(LocalDate.now())) {
			return;
		}
		for (int i = 0; i < arrayList2.size(); i++) {
			EpgProgram epgProgram2 = (EpgProgram) arrayList2.get(i);
			ProgressWindow progressWindow = ProgressWindow.of(context, epgProgram2.startMs, epgProgram2.endMs);
			if (progressWindow != null && progressWindow.active) {
				this.currentIndex = i;
				return;
			}
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// The holder field names do not follow the view ids. nameView is the time view, timeView
		// the title, statusView the description, descriptionView the percent text and extraView
		// the live indicator, and onBindViewHolder relies on this mapping.
		View view = LayoutInflater.from(this.activity).inflate(R.layout.program_list_item, viewGroup, false);
		ItemViewHolder2 itemViewHolder2 = new ItemViewHolder2(view);
		itemViewHolder2.nameView = (TextView) view.findViewById(R.id.programTime);
		itemViewHolder2.countView = (TextView) view.findViewById(R.id.programDuration);
		itemViewHolder2.timeView = (TextView) view.findViewById(R.id.programTitle);
		itemViewHolder2.statusView = (TextView) view.findViewById(R.id.programDescription);
		itemViewHolder2.progressBar = (ProgressBar) view.findViewById(R.id.programProgressBar);
		itemViewHolder2.descriptionView = (TextView) view.findViewById(R.id.programProgressText);
		itemViewHolder2.extraView = (TextView) view.findViewById(R.id.programLiveIndicator);
		return itemViewHolder2;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		ItemViewHolder2 viewHolder = (ItemViewHolder2) holder;
		EpgProgram program = getItem(i);
		String formatProgramRange = IptvUtils.formatProgramRange(activity, program.startMs, program.endMs, this.timeFormat);
		viewHolder.nameView.setText(formatProgramRange);
		StringBuilder sb = new StringBuilder("(");
		Context context = viewHolder.itemView.getContext();
		long end = program.endMs;
		long start = program.startMs;
		// Whole minutes, truncated: a 5,400,000 ms programme gives 90, which the plural resource
		// formats inside parentheses.
		int minutes = (int) ((end - start) / 60000);
		sb.append(context.getResources().getQuantityString(R.plurals.minutes, minutes, Integer.valueOf(minutes)));
		sb.append(")");
		viewHolder.countView.setText(sb.toString());
		viewHolder.timeView.setText(program.title);
		String description = program.description;
		TextView descriptionText = viewHolder.statusView;
		if (description != null && !description.isEmpty()) {
			descriptionText.setText(description);
			descriptionText.setVisibility(View.VISIBLE);
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		long programStart = program.startMs;
		long programEnd = program.endMs;
		ProgramStatus status = IptvUtils.classifyProgram(programStart, programEnd, System.currentTimeMillis());
		boolean isToday = this.date != null && date.equals(LocalDate.now());
		ProgressWindow progressWindow = ProgressWindow.of(this.activity, programStart, programEnd);
		TextView liveIndicator = viewHolder.extraView;
		TextView progressText = viewHolder.descriptionView;
		ProgressBar progressBar = viewHolder.progressBar;
		// Live styling needs both today's page and an active ProgressWindow. Every branch sets
		// selection and visibility because recycled rows keep the previous row's state.
		if (isToday && progressWindow != null && progressWindow.active) {
			viewHolder.itemView.setSelected(true);
			liveIndicator.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			int percent = 0;
			if (progressWindow.active) {
				percent = progressWindow.percent;
			}
			progressBar.setProgress(percent);
			progressText.setText(String.valueOf(percent) + "%");
		} else {
			viewHolder.itemView.setSelected(false);
			liveIndicator.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}
		long currentTimeMillis = System.currentTimeMillis();
		boolean isPast = status == ProgramStatus.PAST;
		TextView timeText = viewHolder.nameView;
		if (!isPast) {
			timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			ChaineTVEntity chaineTVEntity = this.channel;
			if (chaineTVEntity != null && chaineTVEntity.hasCatchup()) {
				Integer catchupDays = this.channel.getCatchupDays();
				// Past programs still inside the catch-up window get a clock icon.
				if (catchupDays.intValue() <= 0 || programEnd <= currentTimeMillis - (catchupDays.intValue() * 24 * 60 * 60 * 1000L)) {
					timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					// The drawable is looked up by name at runtime. getIdentifier returns 0 when
					// it is absent, and then no icon is set.
					int identifier = viewHolder.itemView.getContext().getResources().getIdentifier("ic_time", "drawable", viewHolder.itemView.getContext().getPackageName());
					if (identifier != 0) {
						timeText.setCompoundDrawablesWithIntrinsicBounds(identifier, 0, 0, 0);
						timeText.setCompoundDrawablePadding(8);
					} else {
						timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
			} else {
				timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		// Restored to fully opaque on every bind so a recycled row never keeps another alpha.
		viewHolder.itemView.setAlpha(1.0f);
		viewHolder.itemView.setOnClickListener(new ActionClickListener3(this, viewHolder, 1));
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// A shut-down executor cannot accept tasks again, so reattaching after
		// onDetachedFromRecyclerView creates a new one and restarts the ten-second task.
		if (this.scheduler.isShutdown()) {
			this.scheduler = Executors.newSingleThreadScheduledExecutor();
			this.scheduler.scheduleAtFixedRate(new UiTaskRunnable(this, 7), 0L, 10L, TimeUnit.SECONDS);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// shutdownNow cancels the repeating task and interrupts a tick in progress, so nothing
		// runs while the adapter is detached.
		this.scheduler.shutdownNow();
	}

	public void setOnProgramClickListener(MarkerInterface2 markerInterface2) {
		this.programClickListener = markerInterface2;
	}
}
