package app.update;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.h0_2;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import api.XtreamClient;
import app.iptv.util.IptvUtils;
import app.iptv.util.ManualUpdateState;
import app.iptv.util.NetworkUtils;
import app.iptv.util.EpgTimeUtils;
import app.progress.ProgressThrottle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * IPTV content importer: downloads and parses the EPG into the database.
 * Emits progress via ProgressReporter.
 */
public final class ContentImporter {

    private static final String TAG = "UpdateServiceLogic";

    public final AppDatabase database;
    public final long playlistId;
    public final Context context;
    public final XtreamClient epgSource;
    public final long userId;
    public final ExecutorService dbExecutor;
    public volatile boolean running = true;

    // --- Méthodes de mise à jour ---

    public final h0_2 updateEpgChunked(int resumeFromPrograms, ProgressThrottle throttle, ProgressReporter progressTracker) {
        // Runs one EPG update: prepare staging, download or reuse the cached XMLTV file,
        // stream-parse it in batches, then promote staging. epgStartTime is the reference every
        // throttle.canContinue check uses for this run.
        long epgStartTime = System.currentTimeMillis();
        // A one-element array, so this method and every EpgBatchTask that receives it add to the
        // same inserted-programme counter.
        final int[] totalProgramsInserted = {0};
        boolean stagingPrepared = false;
        boolean success = false;
        boolean stagingConfigured = false;
        
        try {
            // Set before anything can fail. Only the resumable-interruption returns clear it, and
            // that stops the outer finally from resetting the staging table those runs leave
            // behind.
            stagingConfigured = true;

            if (database != null && playlistId > -1) {
                // running is reassigned on every call. With a database and a playlistId of at
                // least 0, it follows hasLiveEpgRows. Staging is only recreated, and later
                // promoted, when that is true.
                running = IptvUtils.hasLiveEpgRows(database, playlistId);
            } else {
                running = true;
            }

            if (running) {
                if (database != null && playlistId > -1) {
                    IptvUtils.recreateEpgStagingTable(database);
                    stagingPrepared = true;
                }
            }
            
            progressTracker.report(80, context.getString(R.string.update_epg_preparation));
            Log.d(TAG, "⏳ [Logic] Début EPG avec chunking - reprise depuis: " + resumeFromPrograms + " programmes");
            
            // Taille de batch dynamique, réduite pendant une mise à jour manuelle
            int availableMemoryMB = IptvUtils.getEpgBatchSize(context);
            if (ManualUpdateState.manualUpdateActive.get() && availableMemoryMB > 0) {
                // Manual updates shrink the batch to 75%, with a floor of 1800. For example, 4000
                // becomes 3000, and 2000 becomes 1500 and is raised to 1800. A size of 0 or less
                // is left untouched.
                availableMemoryMB = (int)(availableMemoryMB * 0.75f);
                if (availableMemoryMB < 1800) availableMemoryMB = 1800;
            }
            // Used as a programme count per batch, not as megabytes. With a value of 0, every kept
            // programme is flushed at once.
            final int optimalBatchSize = availableMemoryMB;
            // size / 3000 is clamped to the range 2..4. For example, 3000 gives 1 and is raised to
            // 2, 9000 gives 3, and 15000 gives 5 and is lowered to 4.
            final int basePendingBatches = Math.max(2, Math.min(4, optimalBatchSize / 3000));
            // basePendingBatches is always at least 2, so a manual update always caps in-flight
            // batches at 2.
            final int maxPendingBatches = ManualUpdateState.manualUpdateActive.get() && basePendingBatches > 1
                    ? Math.max(1, Math.min(2, basePendingBatches))
                    : basePendingBatches;

            // Fenêtre EPG J-7/J+7
            long epgWindowStart = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L); // J-7
            // 7 days is 604,800,000 ms. The window is fixed once, at the start of this call.
            long epgWindowEnd = System.currentTimeMillis() + (7L * 24L * 60L * 60L * 1000L);   // J+7
            progressTracker.report(80, context.getString(R.string.update_epg_cleanup));
            refreshEpg();
            progressTracker.report(81, context.getString(R.string.update_epg_downloading));
            Log.d(TAG, "📥 Début du téléchargement EPG depuis l'API...");

            File epgFile = getEpgCacheFile();

            // A fresh run discards any cached file. A resumed run keeps it, so the same file can
            // be parsed again and the programme count stays aligned.
            if (resumeFromPrograms <= 0) {
                clearEpgCache();
            }

            File tempFile = null;
            boolean keepEpgFile = true;
            try {
                // The cache is reused only on resume and only if it was marked valid. That marking
                // happens only after a complete download has been moved into place.
                if (resumeFromPrograms > 0 && isEpgCacheValid(epgFile)) {
                    Log.d(TAG, "♻️ Réutilisation du cache EPG existant (" + (epgFile.length() / (1024 * 1024)) + "MB)");
                } else {

                    Log.d(TAG, "📥 Détermination de la source EPG (Logic)...");
                    InputStream epgStream = null;
                    // Allows exactly one retry after a ZipException. The retry asks for a non-gzip
                    // source: allowGzip=false for a custom URL, or fetchPlainEpgStream for the
                    // API.
                    boolean plainRetryConsumed = false;

                    while (true) {
                        try {
                            PlaylistDao dao = database.getPlaylistDao();
                            PlaylistEntity pl = dao.getPlaylistById(playlistId);

                            // A non-blank custom EPG URL on the playlist takes priority over
                            // epgSource.
                            if (pl != null && pl.getEpgUrl() != null && !pl.getEpgUrl().trim().isEmpty()) {
                                String customEpgUrl = pl.getEpgUrl().trim();
                                boolean allowGzip = !plainRetryConsumed;

                                Log.d(TAG, "📥 EPG custom détectée (Logic): " + customEpgUrl + " | allowGzip=" + allowGzip);
                                epgStream = openEpgStream(customEpgUrl, allowGzip);
                            } else if (this.epgSource != null) {
                                if (!plainRetryConsumed) {
                                    Log.d(TAG, "📥 Pas d'EPG custom - utilisation API optimisée (Logic)");
                                    epgStream = this.epgSource.fetchEpgStream().get();
                                } else {
                                    Log.d(TAG, "📥 Pas d'EPG custom - fallback API non-gzip (Logic)");
                                    epgStream = this.epgSource.fetchPlainEpgStream().get();
                                }
                            } else {
                                Log.e(TAG, "❌ Aucune source EPG disponible (Logic)");
                                clearEpgCache();
                                return h0_2.d("Aucune source EPG disponible");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Erreur lors de l'ouverture du flux EPG (Logic)", e);
                            clearEpgCache();
                            return h0_2.d("Erreur flux EPG: " + e.getMessage());
                        }

                        try {
                            Log.d(TAG, "📥 Source EPG (Logic): " + (epgStream != null ? "OK" : "NULL"));

                            if (epgStream == null) {
                                Log.e(TAG, "❌ Flux EPG null (Logic)");
                                clearEpgCache();
                                return h0_2.d("Flux EPG null");
                            }

                            // The download goes to a temp file in the cache directory first. An
                            // interrupted or failed download then never leaves a partial file at
                            // epgFile.
                            tempFile = File.createTempFile("epg_download_", ".xml", getEpgCacheDir());

                            try (FileOutputStream out = new FileOutputStream(tempFile);
                                 InputStream unwrapped = NetworkUtils.unwrapGzipLayers(epgStream, TAG)) {

                                byte[] buffer = new byte[16384];
                                long lastProgressUpdate = System.currentTimeMillis();
                                long bytesRead = 0;
                                int read;

                                while ((read = unwrapped.read(buffer)) != -1) {
                                    // Checked on every 16 KiB read. The run stops as soon as
                                    // isCancelled() returns false or the throttle refuses.
                                    if (!progressTracker.isCancelled() || !throttle.canContinue(epgStartTime)) {
                                        Log.d(TAG, "📊 EPG download interrupted - will resume");
                                        try {
                                            unwrapped.close();
                                        } catch (Exception ignored) {
                                        }
                                        // Interruption reprenable : le staging est conservé
                                        stagingConfigured = false;
                                        // The temp file is non-null here, so the finally deletes
                                        // the partial download.
                                        return new h0_2(0, totalProgramsInserted[0], "Download interrupted", true, true);
                                    }

                                    out.write(buffer, 0, read);
                                    bytesRead += read;

                                    long now = System.currentTimeMillis();
                                    // Progress is reported at most every 500 ms, in whole
                                    // megabytes. For example, 5,767,168 bytes shows as 5.
                                    if (now - lastProgressUpdate > 500) {
                                        progressTracker.report(82, context.getString(R.string.update_epg_download_progress, (int) (bytesRead / (1024 * 1024))));
                                        lastProgressUpdate = now;
                                    }
                                }
                                try {
                                    unwrapped.close();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                epgStream.close();
                            } catch (Exception ignored) {
                            }

                            // renameTo can fail, for example across filesystems. The copy fallback
                            // then fills epgFile, and the temp file is deleted afterwards either
                            // way.
                            boolean moved = tempFile.renameTo(epgFile);
                            if (!moved) {
                                try {
                                    copyFile(tempFile, epgFile);
                                } finally {
                                    if (tempFile.exists() && !tempFile.delete()) {
                                        tempFile.deleteOnExit();
                                    }
                                }
                                moved = true;
                            }

                            if (moved) {
                                // Clearing tempFile keeps the finally from deleting a file that
                                // has already been persisted.
                                markEpgCacheValid();
                                tempFile = null;
                                Log.d(TAG, "✅ EPG download completed: " + (epgFile.length() / (1024 * 1024)) + "MB");
                                break;
                            }

                            Log.e(TAG, "❌ Impossible de persister le téléchargement EPG sur disque");
                            clearEpgCache();
                            return h0_2.d("Erreur de persistance EPG");

                        } catch (ZipException zipException) {
                            Log.w(TAG, "❌ Flux EPG GZIP corrompu, nouvelle tentative sans compression", zipException);
                            // The partial temp file is dropped before retrying, so the retry
                            // starts from an empty download.
                            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                                tempFile.deleteOnExit();
                            }
                            if (epgStream != null) {
                                try {
                                    epgStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                            // A second ZipException ends the update. The loop never retries more
                            // than once.
                            if (plainRetryConsumed) {
                                clearEpgCache();
                                return h0_2.d("Corrupt GZIP stream even after plain retry: " + zipException.getMessage());
                            }
                            plainRetryConsumed = true;
                        }
                    }
                }

                // A zero-length file counts as missing. It would otherwise reach the parser and
                // fail there.
                if (!epgFile.exists() || epgFile.length() == 0) {
                    Log.e(TAG, "❌ Fichier EPG introuvable après téléchargement");
                    keepEpgFile = false;
                    clearEpgCache();
                    return h0_2.d("Fichier EPG introuvable");
                }

                // Old EPG is purged only on a fresh start. A resumed run keeps what earlier runs
                // inserted.
                if (resumeFromPrograms <= 0) {
                    purgeOldEpg(this.playlistId);
                }

                progressTracker.report(83, context.getString(R.string.update_epg_analysis));
                progressTracker.report(85, context.getString(R.string.update_epg_processing));

                int parsedPrograms = 0;
                try (FileInputStream epgInputStream = new FileInputStream(epgFile);
                     BufferedInputStream bufferedStream = new BufferedInputStream(epgInputStream)) {

                    // Détection et gestion du BOM UTF-8
                    byte[] bomBuffer = new byte[3];
                    // mark(3) lets reset() put the three bytes back when they are not a UTF-8 BOM.
                    bufferedStream.mark(3);
                    int bytesRead = bufferedStream.read(bomBuffer, 0, 3);

                    // Only the exact EF BB BF sequence is consumed. Otherwise the decoder would
                    // hand the parser a leading U+FEFF character before the XML prolog.
                    if (bytesRead == 3 &&
                        bomBuffer[0] == (byte) 0xEF &&
                        bomBuffer[1] == (byte) 0xBB &&
                        bomBuffer[2] == (byte) 0xBF) {
                        // BOM présent : il reste consommé
                    } else {
                        bufferedStream.reset();
                    }

                    // Création du parser XML avec configuration sécurisée
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    factory.setValidating(false);
                    XmlPullParser xmlParser = factory.newPullParser();

                    // Désactive le traitement des DOCTYPE
                    try {
                        // A parser that rejects this feature only logs a warning, and parsing
                        // continues.
                        xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
                    } catch(Exception e) {
                        Log.w(TAG, "Could not disable DOCTYPE processing (not critical): " + e.getMessage());
                    }

                    // Gestion des accents
                    xmlParser.setInput(new InputStreamReader(bufferedStream, "UTF-8"));

                    ArrayList<EPGEntity> epgEntries = new ArrayList<>(optimalBatchSize);
                    int eventType = xmlParser.getEventType();
                    AtomicInteger invalidProgrammeCount = new AtomicInteger(0);
                    long lastMemoryCheck = System.currentTimeMillis();
                    long lastActivityCheck = System.currentTimeMillis();
                    long lastCheckpointSave = System.currentTimeMillis();
                    long lastChannelProgressReport = System.currentTimeMillis();
                    AtomicInteger pendingChunkWorkers = new AtomicInteger(0);
                    Log.i(TAG, "📊 EPG processing started - resume from: " + resumeFromPrograms + " programs");

                    EPGEntity currentEntry = null;
                    boolean tvTagSeen = false;
                    boolean programmesStarted = false;
                    int channelsSeen = 0;
                    int batchCount = 0;
                    int skippedOldPrograms = 0;
                    int skippedFutureAnchorPrograms = 0;
                    int skippedDuringResume = 0;

                    // Parsing jusqu'à la fin du document ou jusqu'à une demande d'arrêt
                    while (eventType != XmlPullParser.END_DOCUMENT
                            && progressTracker.isCancelled() && throttle.canContinue(epgStartTime)) {
                        try {
                            String tagName = xmlParser.getName();

                            if (eventType == XmlPullParser.START_TAG) {
                                if ("tv".equals(tagName)) {
                                    tvTagSeen = true;
                                } else if ("channel".equals(tagName) && !programmesStarted) {
                                    channelsSeen++;

                                    // Progression pendant le scan des chaînes
                                    long channelReportNow = System.currentTimeMillis();
                                    // Channels are counted only until the first programme is seen.
                                    // A report goes out for the first channel, for every 250th, or
                                    // after 1.5 s of silence.
                                    if (channelsSeen == 1 || channelsSeen % 250 == 0 || channelReportNow - lastChannelProgressReport > 1500) {
                                        progressTracker.report(
                                                84,
                                                context.getString(R.string.update_epg_channel_scan_progress, channelsSeen)
                                        );
                                        lastChannelProgressReport = channelReportNow;
                                    }
                                } else if (tvTagSeen && "programme".equals(tagName)) {
                                    programmesStarted = true;
                                    String startTimeStr = xmlParser.getAttributeValue(null, "start");
                                    String stopTimeStr = xmlParser.getAttributeValue(null, "stop");

                                    long startTs = parseEpgDate(startTimeStr);
                                    long stopTs = parseEpgDate(stopTimeStr);

                                    // Programmes hors de la fenêtre J-7/J+7 ignorés
                                    if (stopTs < epgWindowStart || startTs > epgWindowEnd) {
                                        if (stopTs < epgWindowStart) skippedOldPrograms++;
                                        else skippedFutureAnchorPrograms++;

                                        // Skipper tout le programme
                                        int depth = 1;
                                        while (depth > 0) {
                                            eventType = xmlParser.next();
                                            if (eventType == XmlPullParser.START_TAG) depth++;
                                            else if (eventType == XmlPullParser.END_TAG) depth--;
                                        }
                                        continue;
                                    }

                                    // Filtre pour reprise après interruption
                                    if (parsedPrograms < resumeFromPrograms) {
                                        skippedDuringResume++;
                                        parsedPrograms++;
                                        int depth = 1;
                                        while (depth > 0) {
                                            eventType = xmlParser.next();
                                            if (eventType == XmlPullParser.START_TAG) depth++;
                                            else if (eventType == XmlPullParser.END_TAG) depth--;
                                        }
                                        continue;
                                    }

                                    currentEntry = new EPGEntity();
                                    currentEntry.setChannelId(xmlParser.getAttributeValue(null, "channel"));
                                    currentEntry.startTime = EpgTimeUtils.normalizeTimestamp(startTimeStr);
                                    currentEntry.endTime = EpgTimeUtils.normalizeTimestamp(stopTimeStr);
                                    currentEntry.playlistId = this.playlistId;
                                    currentEntry.hasReminder = false;
                                    // Whole minutes, truncated. For example, a 5,400,000 ms
                                    // programme gives 90.
                                    currentEntry.durationMinutes = (int) ((stopTs - startTs) / (60 * 1000));
                                } else if (currentEntry != null) {
                                    if ("title".equals(tagName)) {
                                        // Lecture sécurisée du titre
                                        currentEntry.setTitle(readTextSafely(xmlParser, "title", invalidProgrammeCount));
                                    } else if ("desc".equals(tagName)) {
                                        // Lecture sécurisée de la description
                                        String description = readTextSafely(xmlParser, "desc", invalidProgrammeCount);
                                        currentEntry.description = description != null ? description : "";
                                    }
                                }
                            } else if (eventType == XmlPullParser.END_TAG && "programme".equals(tagName) && currentEntry != null) {
                                // Ne sauvegarder que si les données sont valides
                                if (currentEntry.isValid() && matchesEpgChannel(currentEntry)) {
                                    epgEntries.add(currentEntry);
                                    batchCount++;
                                    parsedPrograms++;
                                }
                                currentEntry = null;

                                long currentTime = System.currentTimeMillis();

                                // Monitoring mémoire
                                if ((parsedPrograms > 0 && parsedPrograms % 5000 == 0) || currentTime - lastMemoryCheck > 30000) {
                                    Runtime runtime = Runtime.getRuntime();
                                    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                                    long maxMemory = runtime.maxMemory();
                                    double memoryUsagePercent = (double) usedMemory / maxMemory * 100;

                                    Log.d(TAG, String.format("Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                            usedMemory / (1024.0 * 1024.0),
                                            maxMemory / (1024.0 * 1024.0),
                                            memoryUsagePercent));

                                    if (memoryUsagePercent > 80) {
                                        Log.d(TAG, "🧹 Nettoyage mémoire préventif EPG...");
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                        }
                                    }

                                    lastMemoryCheck = currentTime;
                                }

                                if (currentTime - lastActivityCheck > 1000) {
                                    // Maps 0..240,000 programmes onto progress 85..100 in steps of
                                    // 16,000. For example, 80,000 gives 90, and anything at or
                                    // above 240,000 gives 100.
                                    progressTracker.report(Math.min(parsedPrograms, 240000) / 16000 + 85,
                                            context.getString(R.string.update_epg_processing_progress, parsedPrograms));
                                    lastActivityCheck = currentTime;
                                }

                                if (currentTime - lastCheckpointSave > 5000) {
                                    // Saved every 5 s. The count includes programmes still sitting
                                    // in epgEntries that have not been handed to a worker yet.
                                    throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                                    lastCheckpointSave = currentTime;
                                }

                                if (batchCount >= optimalBatchSize) {
                                    // The worker gets its own copy. epgEntries is cleared and
                                    // reused by the parser while the copy is inserted.
                                    ArrayList<EPGEntity> batch = new ArrayList<>(epgEntries);
                                    epgEntries.clear();

                                    // Attendre qu'un worker DB se libère
                                    while (pendingChunkWorkers.get() >= maxPendingBatches
                                            && progressTracker.isCancelled() && throttle.canContinue(epgStartTime)) {
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                            // An interrupt is treated as a failure, not a pause.
                                            // The cached file is discarded, so a later resume has
                                            // to download again.
                                            keepEpgFile = false;
                                            clearEpgCache();
                                            return h0_2.d("Interrupted");
                                        }
                                        ManualUpdateState.waitWhileManualUpdateActive();
                                    }

                                    if (!progressTracker.isCancelled() || !throttle.canContinue(epgStartTime)) {
                                        Log.i(TAG, "⏰ EPG interrompu de manière contrôlée - sauvegarde finale");
                                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                                        stagingConfigured = false;
                                        // Returns without submitting the batch that was just cut.
                                        // The checkpoint above already counts it.
                                        return new h0_2(parsedPrograms, totalProgramsInserted[0],
                                                "Controlled interruption at " + parsedPrograms + " programs", true, true);
                                    }

                                    // Incremented before submit, so the wait loops never see a
                                    // batch in flight with a count of zero.
                                    pendingChunkWorkers.incrementAndGet();
                                    EpgBatchTask task = new EpgBatchTask(this, progressTracker, batch, totalProgramsInserted, pendingChunkWorkers, 0);
                                    try {
                                        dbExecutor.submit(task);
                                    } catch (RejectedExecutionException rejected) {
                                        Log.w(TAG, "⚠️ DB executor indisponible, insertion de secours sur le thread courant", rejected);
                                        // If the executor rejects the task, it runs synchronously
                                        // on the parser thread, which blocks parsing until the
                                        // insert completes.
                                        task.run();
                                    }
                                    batchCount = 0;
                                }
                            }

                            eventType = xmlParser.next();
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Error processing EPG element", e);
                            // A failing element is logged and skipped. If next() throws here as
                            // well, the exception escapes to the XML parsing catch below.
                            eventType = xmlParser.next();
                        }
                    }

                    // Vérifier si l'annulation/pause a été demandée pendant le parsing
                    if (!progressTracker.isCancelled() || !throttle.canContinue(epgStartTime)) {
                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                        stagingConfigured = false;
                        return new h0_2(parsedPrograms, totalProgramsInserted[0],
                                "Interrupted during parsing at " + parsedPrograms + " programs", true, true);
                    }

                    // Insérer le batch final
                    if (!epgEntries.isEmpty()) {
                        // The final batch is inserted on this thread, not through dbExecutor. A
                        // failure is only logged, so the run still completes without those rows.
                        ArrayList<EPGEntity> finalBatch = new ArrayList<>(epgEntries);
                        try {
                            Log.v(TAG, "💾 Insertion batch final EPG: " + finalBatch.size() + " programmes");
                            int insertedFinalBatch = saveEpgEntries(finalBatch);
                            if (insertedFinalBatch > 0) {
                                totalProgramsInserted[0] += insertedFinalBatch;
                                Log.d(TAG, "[EPG] Final batch inserted successfully: " + insertedFinalBatch + " programs");
                            } else {
                                Log.d(TAG, "[EPG] Final batch skipped (aucun programme valide)");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[EPG] ❌ CRITICAL ERROR inserting final batch (" + finalBatch.size() + " programs)", e);
                        }
                    }

                    progressTracker.report(95, context.getString(R.string.update_epg_finalizing));
                    // Attendre la fin des batches envoyés aux workers DB
                    long lastChunkCommitCopy = 0L;
                    // Waits in 100 ms steps. Because lastChunkCommitCopy starts at 0, the first
                    // status report is immediate, then one follows every 750 ms. An interrupt
                    // stops the wait, even with batches still pending.
                    while (pendingChunkWorkers.get() > 0 && progressTracker.isCancelled()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        ManualUpdateState.waitWhileManualUpdateActive();
                        long waitNow = System.currentTimeMillis();
                        if (waitNow - lastChunkCommitCopy > 750) {
                            progressTracker.report(96, context.getString(R.string.update_epg_committing_batches, totalProgramsInserted[0], Math.max(0, pendingChunkWorkers.get())));
                            lastChunkCommitCopy = waitNow;
                        }
                    }

                    if (!progressTracker.isCancelled() || !throttle.canContinue(epgStartTime)) {
                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                        stagingConfigured = false;
                        return new h0_2(parsedPrograms, totalProgramsInserted[0], "Interrupted during finalization", true, true);
                    }

                    // Log final des statistiques
                    Log.i(TAG, String.format(
                        "📊 EPG updated: %d programs inserted, %d skipped (old), %d skipped (future), %d skipped (resume)",
                        totalProgramsInserted[0], skippedOldPrograms, skippedFutureAnchorPrograms, skippedDuringResume));

                    if (invalidProgrammeCount.get() > 0) {
                        Log.w(TAG, "⚠️ EPG Logic: " + invalidProgrammeCount.get() + " programme textes invalides ignorés.");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "❌ Error parsing EPG XML", e);
                    keepEpgFile = false;
                    clearEpgCache();
                    return h0_2.d("XML parsing error: " + e.getMessage());
                }

                // After a full parse, the cached file is no longer needed. The finally deletes it,
                // and the cache is cleared.
                keepEpgFile = false;
                Log.d(TAG, "✅ [Logic] updateEPGOptimizedWithChunking() terminé avec succès");

                clearEpgCache();
                int insertedCount = totalProgramsInserted[0];
                // The total for the promotion progress falls back to the inserted count when
                // nothing was counted as parsed.
                int totalEpgParsed = parsedPrograms > 0 ? parsedPrograms : insertedCount;
                if (database != null && playlistId > -1) {
                    if (running && stagingPrepared) {
                        IptvUtils.promoteStagingEpg(
                                database,
                                playlistId,
                                new EpgProgressHandler(totalEpgParsed > 0 ? totalEpgParsed : insertedCount, insertedCount, 0, this, progressTracker)
                        );
                        // Marks the run as successful, so the outer finally leaves the promoted
                        // staging alone.
                        success = true;
                    } else {
                        progressTracker.report(100, context.getString(R.string.update_epg_completed, insertedCount));
                    }
                } else {
                    progressTracker.report(100, context.getString(R.string.update_epg_completed, insertedCount));
                }
                return h0_2.f(parsedPrograms, insertedCount);

            } finally {
                // deleteOnExit is the fallback when an immediate delete fails, for both the cache
                // file and a leftover temp file.
                if (!keepEpgFile && epgFile != null && epgFile.exists() && !epgFile.delete()) {
                    epgFile.deleteOnExit();
                }
                if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                    tempFile.deleteOnExit();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ [Logic] updateEPGOptimizedWithChunking() ÉCHEC", e);
            progressTracker.report(80, context.getString(R.string.update_error_epg_failed, e.getMessage()));
            clearEpgCache();
            return h0_2.d("Exception: " + e.getMessage());
        } finally {
            // Staging is reset only when this call prepared it, did not promote it, and did not
            // stop at a resumable interruption.
            if (running && stagingPrepared && !success && stagingConfigured) {
                if (database != null && playlistId > -1) {
                    IptvUtils.resetEpgStaging(database);
                }
            }
        }
    }

}
