package com.albevo.wave_iptv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log

import com.myapp.wave.R
import com.albevo.wave_iptv.dao.ContentHashDao
import app.ui.ViewActionTask
import app.ui.UpdateTask2
import app.UpdateBinder

import app.iptv.util.LanguageUtils
import app.iptv.util.ManualUpdateState
import app.iptv.util.NetworkUtils
import app.iptv.util.IptvUtils
import app.iptv.util.UrlUtils
import api.XtreamClient
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Service de mise à jour en arrière-plan pour les playlists IPTV.
 * Gère le téléchargement et le parsing des chaînes, films, séries et EPG.
 */
class UpdateService : Service() {
    @Volatile
    var database: AppDatabase? = null
    var apiClient: XtreamClient? = null
    val binder = UpdateBinder(this)
    var isUpdating = false
    var cancelRequested: Boolean = false

    // Executor dédié pour le téléchargement des catégories
    val workerExecutor = Executors.newFixedThreadPool(3)

    // Executor dédié pour l'insertion en batch
    val batchExecutor = Executors.newFixedThreadPool(2)

    // Executors
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    val channelIds = HashSet<String?>()

    // Tâches actives
    val activeTasks = ConcurrentHashMap<String?, Future<*>>()

    // Flag d'arrêt global
    @Volatile
    var stopRequested = false
    val cache = ConcurrentHashMap<String?, Any?>() // ✅ Thread-safe
    val playlistLocks = ConcurrentHashMap<String?, Any?>() // ✅ Thread-safe
    val categoryMap = HashMap<String?, String?>()
    val channelCache = HashMap<String?, Channel?>()

    // État de mise à jour
    var lastStatus = ""
    var lastProgress = 0
    var playlistId: Long = 0
    var currentSource: String? = null
    var currentPhase = 0 // Phase actuelle
    var isForeground = false

    @Volatile
    var epgEnabled = false

    val epgMismatchWarned = AtomicBoolean(false)

    fun ensureDatabaseOpen() {
        try {
            // Si la base pointe encore sur une ancienne instance fermée, on force une réouverture
            if (this.database == null) {
                reopenDatabase()
            } else if (!isDatabaseReady()) {
                reopenDatabase()
                // Double vérification: si toujours pas prêt, forcer une réinitialisation complète
                if (!isDatabaseReady()) {
                    this.database = null
                    reopenDatabase()
                }
            }
        } catch (e: Exception) {
            Log.e(
                "UpdateService",
                "❌ Erreur lors de la vérification/réouverture de la base de données",
                e
            )
            // Dernier recours: réinitialisation forcée
            try {
                this.database = null
                reopenDatabase()
            } catch (_: Exception) {
                // Ignorer l'erreur finale
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Initialiser la langue à partir des préférences
        val lang = LanguageUtils.getPreferredLanguage(this)
        if ("sys_def" != lang) {
            val locale = Locale(lang)
            Locale.setDefault(locale)
            val res = getResources()
            val config = Configuration(res.getConfiguration())
            config.setLocale(locale)
            config.setLayoutDirection(Locale.ENGLISH)
            res.updateConfiguration(config, res.getDisplayMetrics())
        }

        // Créer le canal de notification
        val channel = NotificationChannel(
            "update_service_channel",
            getString(R.string.update_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setDescription(getString(R.string.update_service_channel_desc))
        val nm = getSystemService<NotificationManager?>(NotificationManager::class.java)
        if (nm != null) {
            nm.createNotificationChannel(channel)
        }

        // Afficher la notification de base
        showNotification(getString(R.string.update_service_ready), false)

        try {
            // Ouvrir la base de données
            reopenDatabase()
            executor = Executors.newSingleThreadExecutor()


            // Charger l’état sauvegardé
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            if (!prefs.contains("update_films")) {
                val editor = prefs.edit()
                editor.putBoolean("update_films", true)
                editor.putBoolean("update_series", true)
                editor.putBoolean("update_channels", true)
                editor.putBoolean("update_epg", true)
                savePrefs(editor)
            }

            this.isUpdating = prefs.getBoolean("is_updating", false)
            this.lastStatus = prefs.getString("last_update_status", "") ?: ""
            this.lastProgress = prefs.getInt("last_update_progress", 0)

            // Configurer la mise à jour automatique avec WorkManager
            val autoUpdate = prefs.getBoolean("auto_update", false)
            if (autoUpdate) {
                scheduleUpdateWork(this, false)
                Log.d("UpdateService", "Mise à jour automatique programmée avec WorkManager")
            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        Log.d("UpdateService", "onDestroy() appelé")

        // Nettoyer le flag foreground
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForeground = false
        }

        // Vérifier si une mise à jour automatique est en cours
        val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
        val isAutoUpdateInProgress = prefs.getBoolean("is_auto_update_in_progress", false)

        // Ne pas interrompre une mise à jour automatique en cours
        if (isAutoUpdateInProgress && this.isUpdating) {
            Log.w(
                "UpdateService",
                "⚠️ onDestroy() appelé pendant une mise à jour automatique - Ne pas interrompre"
            )
            super.onDestroy()
            return
        }

        // Réinitialiser l'état de mise à jour si ce n'est pas une mise à jour automatique
        if (!isAutoUpdateInProgress) {
            setUpdatingState(false)
            stopRequested = true
        }

        // ✅ Arrêter tous les executors de manière fiable seulement si ce n'est pas une mise à jour auto
        if (!isAutoUpdateInProgress) {
            try {
                // Arrêter le pool de téléchargement
                if (workerExecutor != null) {
                    workerExecutor.shutdown()
                    if (!workerExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        workerExecutor.shutdownNow()
                    }
                }

                // Arrêter le pool de batch
                if (batchExecutor != null) {
                    batchExecutor.shutdown()
                    if (!batchExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        batchExecutor.shutdownNow()
                    }
                }

                // Arrêter l'executor principal
                if (executor != null) {
                    executor.shutdown()
                    if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        executor.shutdownNow()
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } else {
            Log.d("UpdateService", "Mise à jour automatique en cours - Les executors restent actifs")
        }

        // Nettoyer les ressources seulement si ce n'est pas une mise à jour auto
        if (!isAutoUpdateInProgress) {
            clearCaches()
            if (database != null) {
                synchronized<Unit?>(AppDatabase::class.java as Any) {
                    Log.d(
                        "AppDatabase",
                        "Libération de l'instance de service (sans fermeture)"
                    )
                }
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("db_in_use_by_service", false)
                savePrefs(editor)
            }
            this.database = null
        } else {
            Log.d(
                "UpdateService",
                "Mise à jour automatique en cours - Base de données et ressources conservées"
            )
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.getAction()
            if ("START_AUTO_UPDATE" == action) {
                showNotification(getString(R.string.update_notification_auto_progress), false)
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("is_auto_update_in_progress", true)
                savePrefs(editor)
                Log.d(
                    "UpdateService",
                    "🤖 Démarrage d'une mise à jour AUTOMATIQUE - tous les contenus seront mis à jour"
                )
                executor.execute(UpdateTask2(this, 0))
            } else if ("com.albevo.wave_iptv.UPDATE_ACTION" == action) {
                Log.d(
                    "UpdateService",
                    "onStartCommand: Reçu une demande de mise à jour manuelle via le nouveau système."
                )
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()

                showNotification(getString(R.string.update_starting), false)

                editor.putBoolean("is_auto_update_in_progress", false)
                Log.d(
                    "UpdateService",
                    "👤 Démarrage d'une mise à jour MANUELLE - respecter les choix utilisateur"
                )

                // Extraire les options depuis l'intent
                editor.putBoolean("update_films", intent.getBooleanExtra("update_films", true))
                editor.putBoolean("update_series", intent.getBooleanExtra("update_series", true))
                editor.putBoolean(
                    "update_channels",
                    intent.getBooleanExtra("update_channels", true)
                )
                editor.putBoolean("update_epg", intent.getBooleanExtra("update_epg", true))
                editor.putBoolean("keep_favorites", intent.getBooleanExtra("keep_favorites", true))
                savePrefs(editor)

                Log.d(
                    "UpdateService",
                    "onStartCommand: Options de mise à jour sauvegardées depuis l'intent."
                )


                // Lancer la mise à jour manuelle immédiate via WorkManager
                scheduleUpdateWork(getApplicationContext(), true)
                executor.execute(UpdateTask2(this, 1))
            } else if ("com.albevo.wave_iptv.STOP_UPDATE" == action) {
                Log.d("UpdateService", "onStartCommand: Reçu une demande d'arrêt de mise à jour.")
                cancelUpdate()
            } else if ("com.albevo.wave_iptv.ACTION_PREPARE_BIND" == action) {
                Log.d(
                    "UpdateService",
                    "onStartCommand: Préparation au rattachement - forcer startForeground"
                )
                showNotification(getString(R.string.update_service_ready), true)
            } else {
                showNotification(getString(R.string.update_service_ready), false)
                Log.d(
                    "UpdateService",
                    "onStartCommand: Action inconnue ou absente, maintien du service en foreground."
                )
            }
        } else {
            showNotification(getString(R.string.update_service_ready), false)
            Log.w(
                "UpdateService",
                "onStartCommand: Intent null reçu, notification foreground réactivée."
            )
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Forcer l’état de mise à jour dans les préférences avant de détruire la tâche
        if (isUpdating) {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", lastStatus)
            editor.putInt("last_update_progress", lastProgress)
            savePrefs(editor)
        } else {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", false)
            savePrefs(editor)
            broadcastUpdateStatus(0, "")
        }

        super.onTaskRemoved(rootIntent)
    }

    fun showNotification(text: String, useForeground: Boolean) {
        try {
            val builder = buildNotification(text)
            if (useForeground || !isForeground) {
                startForeground(1001, builder)
                isForeground = true
            } else {
                // Mettre à jour la notification existante
                val notificationManager =
                    getSystemService<NotificationManager?>(NotificationManager::class.java)
                if (notificationManager != null) {
                    notificationManager.notify(1001, builder)
                }
            }
        } catch (e: Exception) {
            Log.w("UpdateService", "Erreur lors de la mise à jour de la notification foreground", e)
        }
    }


    fun downloadFilmsFallback(
        existingFilms: HashMap<String?, *>?,
        currentCategories: MutableMap<String?, String?>?,
        allExistingFilms: HashMap<String?, Film?>?,
        allProcessedFilmIds: HashSet<String?>?,
        allProcessedSourceIds: HashSet<String?>?,
        filmsToInsert: ArrayList<*>,
        filmsToUpdate: ArrayList<*>,
        seenFilmIds: ArrayList<*>,
        insertedCounter: IntArray,
        updatedCounter: IntArray,
        skippedCounter: IntArray,
        counters: IntArray,
        batchSize: Int,
        database: AppDatabase?,
        contentHashDao: ContentHashDao?,
        updateService: UpdateService?,
        syncStartTime: Long,
        lastSyncTime: Long
    ): Boolean {
        try {
            val films = apiClient!!.fetchVodStreams().get() as JSONArray?
            if (films == null) {
                Log.e("UpdateService", "[Films] Fallback get_vod_streams a retourné null")
                return false
            }
            val total = films.length()
            val batch = ArrayList<JSONObject?>(Math.max(1, Math.min(batchSize, 1000)))
            for (i in 0..<total) {
                if (!shouldContinueUpdate2()) return false
                val filmJson = films.getJSONObject(i)
                batch.add(filmJson)
                if (batch.size >= batchSize) {
                    if (!processFilmEntries(
                            batch, existingFilms, currentCategories,
                            allExistingFilms, allProcessedFilmIds, allProcessedSourceIds,
                            filmsToInsert, filmsToUpdate, seenFilmIds,
                            insertedCounter, updatedCounter, skippedCounter,
                            counters, total, batchSize,
                            database, contentHashDao, updateService,
                            syncStartTime, lastSyncTime
                        )
                    ) {
                        return false
                    }
                    batch.clear()
                }
            }
            if (!batch.isEmpty() && !processFilmEntries(
                    batch, existingFilms, currentCategories,
                    allExistingFilms, allProcessedFilmIds, allProcessedSourceIds,
                    filmsToInsert, filmsToUpdate, seenFilmIds,
                    insertedCounter, updatedCounter, skippedCounter,
                    counters, total, batchSize,
                    database, contentHashDao, updateService,
                    syncStartTime, lastSyncTime
                )
            ) {
                return false
            }
            reportStage("films", 20, counters[0], updateService!!.getString(R.string.update_downloading_films), if (total > 0) total else -1)
            return true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Films] Fallback get_vod_streams a échoué", e)
            return false
        }
    }

    fun downloadSeriesFallback(
        existingSeries: HashMap<String?, *>?,
        currentCategories: MutableMap<String?, String?>?,
        allExistingSeries: HashMap<String?, Series?>?,
        allProcessedSeriesIds: HashSet<String?>?,
        allProcessedSourceIds: HashSet<String?>?,
        seriesToInsert: ArrayList<*>,
        seriesToUpdate: ArrayList<*>,
        seenSeriesIds: ArrayList<*>,
        insertedCounter: IntArray,
        updatedCounter: IntArray,
        skippedCounter: IntArray,
        counters: IntArray,
        batchSize: Int,
        database: AppDatabase?,
        contentHashDao: ContentHashDao?,
        updateService: UpdateService?,
        syncStartTime: Long,
        lastSyncTime: Long
    ): Boolean {
        try {
            val series = apiClient!!.fetchSeries().get() as JSONArray?
            if (series == null) {
                Log.e("UpdateService", "[Séries] Fallback get_series a retourné null")
                return false
            }
            val total = series.length()
            val batch = ArrayList<JSONObject?>(Math.max(1, Math.min(batchSize, 1000)))
            for (i in 0..<total) {
                if (!shouldContinueUpdate2()) return false
                val seriesJson = series.getJSONObject(i)
                batch.add(seriesJson)
                if (batch.size >= batchSize) {
                    if (!processSeriesEntries(
                            batch, existingSeries, currentCategories,
                            allExistingSeries, allProcessedSeriesIds, allProcessedSourceIds,
                            seriesToInsert, seriesToUpdate, seenSeriesIds,
                            insertedCounter, updatedCounter, skippedCounter,
                            counters, total, batchSize,
                            database, contentHashDao, updateService,
                            syncStartTime, lastSyncTime
                        )
                    ) {
                        return false
                    }
                    batch.clear()
                }
            }
            if (!batch.isEmpty() && !processSeriesEntries(
                    batch, existingSeries, currentCategories,
                    allExistingSeries, allProcessedSeriesIds, allProcessedSourceIds,
                    seriesToInsert, seriesToUpdate, seenSeriesIds,
                    insertedCounter, updatedCounter, skippedCounter,
                    counters, total, batchSize,
                    database, contentHashDao, updateService,
                    syncStartTime, lastSyncTime
                )
            ) {
                return false
            }
            reportStage("series", 40, counters[0], updateService!!.getString(R.string.update_series_analysis), if (total > 0) total else -1)
            return true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Séries] Fallback get_series a échoué", e)
            return false
        }
    }

    fun reopenDatabase() {
        try {
            val latch = CountDownLatch(1)
            executor.submit(ViewActionTask(this, latch, 17))
            latch.await(5, TimeUnit.SECONDS) // ✅ avec timeout de sécurité
        } catch (_: Exception) {
            // ignore
        }
    }

    fun saveEpgEntries(epgEntities: ArrayList<EPGEntity?>): Int {
        if (!shouldContinueUpdate2()) return 0
        if (epgEntities.isEmpty()) return 0
        var written = 0
        val it = epgEntities.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e == null || !shouldKeepEpgEntry(e)) {
                it.remove()
            } else {
                written++
            }
        }
        if (written == 0) return 0
        val isManualUpdate = ManualUpdateState.manualUpdateActive.get()

        val epgDb = database
        IptvUtils.insertEpgPrograms(epgDb, epgEntities, epgEnabled, isManualUpdate)
        ManualUpdateState.waitWhileManualUpdateActive()
        return written
    }

    fun isDatabaseReady(): Boolean {
        if (this.database == null) return false
        try {
            // Vérifier que la base répond à une requête légère
            this.database!!.query("SELECT 1", null)
            return true
        } catch (e: Exception) {
            // La réouverture se fait dans ensureDatabaseOpen
            return false
        }
    }

    /**
     * Ouvre un flux EPG soit en HTTP, soit via l'API.
     * En HTTP, repli sur la pile classique puis de HTTPS vers HTTP.
     */
    @Throws(IOException::class)
    fun openEpgStream(rawUrl: String?, pickedFromUrl: Boolean): InputStream? {
        if (pickedFromUrl) {
            if (TextUtils.isEmpty(rawUrl)) throw IOException("EPG URL vide")

            val primaryUrl = rawUrl
            if (TextUtils.isEmpty(primaryUrl)) {
                throw IOException("Empty EPG URL")
            }

            var lastHttp2Error: IOException? = null
            var currentUrl: String? = primaryUrl
            var attempts = 0
            while (attempts <= 1) {
                try {
                    // 1) HTTP/2 stack
                    return NetworkUtils.fetchBody(currentUrl!!)
                } catch (io: IOException) {
                    Log.w(
                        "UpdateService",
                        "HTTP/2 EPG stream failed, trying legacy stack for $currentUrl",
                        io
                    )
                }

                try {
                    // 2) Pile réseau classique
                    return NetworkUtils.openStream(currentUrl!!, 15000, 30000, true)
                } catch (legacy: IOException) {
                    lastHttp2Error = legacy
                    if (attempts == 0 && currentUrl!!.lowercase(Locale.ROOT).startsWith("https://")) {
                        val downgraded = UrlUtils.downgradeToHttp(currentUrl)
                        if (!TextUtils.equals(downgraded, currentUrl)) {
                            Log.d(
                                "UpdateService",
                                "Fallback HTTPS→HTTP pour EPG: $currentUrl -> $downgraded"
                            )
                            currentUrl = downgraded
                            attempts++
                            continue
                        }
                    }
                }

                break
            }
            if (lastHttp2Error != null) throw lastHttp2Error
            return null
        } else {
            // Source API
            if (apiClient != null) {
                return apiClient!!.fetchEpgStream().get() as InputStream?
            }
            throw IOException("Aucune source EPG disponible")
        }
    }


    /**
     * Broadcast receiver pour les mises à jour automatiques quotidiennes.
     */
    class UpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if ("START_AUTO_UPDATE" != intent.action) return

            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("auto_update", false)) return

            prefs.getBoolean("is_updating", false)

            try {
                if (wakeLock == null) {
                    val powerManager =
                        context.getSystemService(Context.POWER_SERVICE) as PowerManager?
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "IPTV:UpdateWakeLock"
                        )
                        wakeLock!!.setReferenceCounted(false)
                    }
                }
                if (wakeLock != null && !wakeLock!!.isHeld) {
                    wakeLock!!.acquire(30 * 60 * 1000L /*30 minutes*/)
                    Log.d("UpdateReceiver", "WakeLock acquis pour 30 minutes")
                }

                val service = Intent(context, UpdateService::class.java)
                service.setAction("START_AUTO_UPDATE")
                context.startService(service)

                // Reprogramme la MAJ pour le lendemain
                scheduleTomorrowUpdate(context)
            } catch (_: Exception) {
                releaseWakeLock()
            }
        }

        private fun scheduleTomorrowUpdate(context: Context) {
            try {
                scheduleUpdateWork(context, false)
                Log.d(
                    "UpdateReceiver",
                    "✅ Prochaine mise à jour RE-programmée avec WorkManager"
                )
            } catch (e: Exception) {
                Log.e(
                    "UpdateReceiver",
                    "❌ Erreur lors de la reprogrammation avec WorkManager",
                    e
                )
            }
        }

        companion object {
            private const val TAG = "UpdateReceiver"
            private var wakeLock: PowerManager.WakeLock? = null
            private fun releaseWakeLock() {
                if (wakeLock != null) {
                    try {
                        if (wakeLock!!.isHeld) wakeLock!!.release()
                    } catch (_: Exception) {
                    } finally {
                        wakeLock = null
                    }
                }
            }
        }
    }

    companion object Companion {
        val updateRequestCode: Int
            get() = 0
    }
}
