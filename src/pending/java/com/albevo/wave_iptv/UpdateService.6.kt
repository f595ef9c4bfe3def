package com.albevo.wave_iptv

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import com.myapp.wave.R
import com.albevo.wave_iptv.entity.GroupEntity

import broadcast.BroadcastHelper

import app.iptv.util.DateUtils
import app.iptv.util.ManualUpdateState
import app.iptv.util.NetworkUtils
import app.iptv.util.UpdateMode
import app.iptv.util.UpdateStateGuard

import api.XtreamClient

import app.data.SessionManager2

import db.UpdateCallback

import ui.UpdateBinder

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

class UpdateService : Service() {
    @Volatile
    var database: AppDatabase? = null
    lateinit var apiClient: XtreamClient
    val workerExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    var isForeground = false
    
    companion object {
        private const val TAG = "UpdateService"
        private const val NOTIFICATION_CHANNEL_ID = "update_service_channel"

        private const val PREF_IS_UPDATING = "is_updating"
        private const val PREF_LAST_STATUS = "last_update_status"
        private const val PREF_PROGRESS = "last_update_progress"
    }
    var isUpdating = false
    var currentSource: String? = null
    var currentPhase: Int = 0
    var lastBroadcastTime: Long = 0
    @Volatile
    var stopRequested = false
    val binder = UpdateBinder(this)
    var lastProgress: Int = 0
    var lastStatus: String? = null
    var playlistId: Long = 0
    var cancelRequested = false
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    val callbacks = ArrayList<UpdateCallback>()
    val activeTasks = ConcurrentHashMap<String, Future<*>>()
    val cache = ConcurrentHashMap<String, Any>()
    val channelIds = HashSet<Int>()
    val filmIds = HashSet<Int>()
    val pendingSeries = HashSet<Int>()
    val tempCache = HashMap<String, Any>()
    val categoryMap = HashMap<String, Long>()
    val channelCache = HashMap<String, Any>()


    /**
     * The association keys live only in this object's memory. They are lost when the process ends
     * and cleared whenever any user is saved.
     */
    private object DatabaseHelper {

        // Map pour mémoriser les associations déjà créées, par utilisateur
        private val associationsCache = mutableMapOf<Long, MutableSet<String>>()

        fun saveUser(db: AppDatabase, authResponse: XtreamProfile) {
            try {
                val userDao = db.getUserDao()

                // Nettoyer l'utilisateur s'il existe déjà
                userDao.deleteById(authResponse.userId.toString())

                // Créer un nouvel utilisateur
                val user = UtilisateurEntity().apply {
                    id = authResponse.userId.toString()
                    setUsername(authResponse.userInfo.username ?: "")
                    setPassword(authResponse.userInfo.password ?: "")
                    setActive(authResponse.isActive())
                }

                val result = userDao.insert(user)

                // Vérification
                if (result > 0) {
                    Log.d(TAG, "✅ Utilisateur ${user.id} inséré avec succès")
                } else {
                    Log.e(TAG, "❌ Aucun utilisateur inséré")
                }

                // Vider le cache des associations lors de la création d'un nouvel utilisateur
                associationsCache.clear()
                Log.d(TAG, "🔄 Cache des associations vidé")

            } catch (e: Exception) {
                Log.e(TAG, "Erreur sauvegarde utilisateur", e)
                throw e
            }
        }

        fun addCountries(db: AppDatabase, countries: List<Pays>) {
            try {
                val countryDao = db.getPaysDao()
                countries.forEach { country ->
                    countryDao.insertPays(country)
                }
                Log.d(TAG, "${countries.size} pays ajoutés avec succès")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur ajout pays", e)
                throw e
            }
        }

        // Idempotent: "5" becomes "c5", and "c5" stays "c5".
        fun prepareIdsForLookup(ids: List<String>, prefix: String): List<String> {
            return ids.map {
                if (!it.startsWith(prefix)) "$prefix$it" else it
            }
        }

        fun associatePaysToUser(db: AppDatabase, userId: Long, paysIds: List<String>) {
            try {
                if (paysIds.isEmpty()) {
                    Log.d(TAG, "Aucun pays à associer")
                    return
                }

                // Initialiser le cache si c'est un nouvel utilisateur
                if (!associationsCache.containsKey(userId)) {
                    associationsCache[userId] = mutableSetOf()
                }

                // Obtenir les associations déjà créées pour cet utilisateur
                val existingAssociations = associationsCache[userId]!!

                val prefixedIds = prepareIdsForLookup(paysIds, "c")
                val countriesInDatabase = db.getPaysDao().getPaysByRefCls(prefixedIds)

                if (countriesInDatabase.isNotEmpty()) {
                    for (country in countriesInDatabase) {
                        // Clé unique pour cette association
                        val associationKey = "$userId-${country.id}"

                        // Vérifier en mémoire si l'association existe déjà
                        if (associationKey in existingAssociations) {
                            Log.d(TAG, "⏭️ Association utilisateur $userId -> pays ${country.id} déjà existe")
                            continue
                        }

                        val crossRef = UtilisateurPaysCrossRef(
                            userId = userId,
                            countryId = country.id
                        )

                        db.getUserPaysDao().insert(crossRef)

                        // Marquer comme traité pour éviter de retenter
                        existingAssociations.add(associationKey)
                    }
                    // The logged count includes countries skipped as already associated.
                    Log.d(TAG, "✅ ${countriesInDatabase.size} pays associés à l'utilisateur $userId")
                } else {
                    Log.d(TAG, "Aucun pays trouvé pour les IDs: $paysIds")

                    // Marquer ces associations comme traitées même si elles n'existent pas
                    // pour ne pas les réessayer à chaque fois
                    paysIds.forEach { originalId ->
                        val associationKey = "$userId-$originalId"
                        existingAssociations.add(associationKey)
                    }
                }

            } catch (e: SQLiteConstraintException) {
                Log.w(TAG, "Contrainte SQL violée lors de l'association pays, ignoré", e)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur association pays: ${e.message}", e)
            }
        }

        // countryId and playlistId are overwritten on the caller's own entity objects.
        fun addGroups(db: AppDatabase, groups: List<GroupEntity>, paysId: Long, playlistId: Long) {
            try {
                val groupDao = db.getGroupDao()
                groups.forEach { group ->
                    group.countryId = paysId
                    group.playlistId = playlistId
                    groupDao.insertGroup(group)
                }
                Log.d(TAG, "${groups.size} groupes ajoutés pour le pays $paysId dans la playlist $playlistId")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur ajout groupes", e)
                throw e
            }
        }


    }

    fun abortUpdate(errorMessage: String) {
        val appContext = applicationContext
        // compareAndSet makes the "manual update off" broadcast happen once, even if abort and
        // finish both run.
        if (ManualUpdateState.manualUpdateActive.compareAndSet(true, false)) {
            ManualUpdateState.broadcastManualUpdateState(appContext, false)
        }
        appContext?.let { context ->
            context.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                .edit()
                ?.remove("suppress_followup")
                ?.apply()
        }
        UpdateStateGuard.resetState(UpdateMode.MANUAL)
        try {
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putBoolean("is_auto_update_in_progress", false)
                putLong("last_update_time", System.currentTimeMillis())
                putString(PREF_LAST_STATUS, errorMessage)
                putInt(PREF_PROGRESS, 0)
                commitEditor(this)
            }
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", false)
            intent.putExtra("message", errorMessage)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            // The list is copied so a callback that registers or unregisters during notification
            // cannot break the iteration.
            val callbacksCopy = ArrayList(callbacks)
            callbacksCopy.forEach { callback ->
                try {
                    // Each callback is isolated, so one failing callback does not keep the others
                    // from being notified.
                    callback?.onUpdateComplete(errorMessage, false)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }
            isUpdating = false
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                isForeground = false
            }
            if (prefs.getBoolean("is_auto_update_in_progress", false)) {
                Log.d(TAG, "Fin de mise à jour automatique - Arrêt programmé du service")
                Handler(Looper.getMainLooper()).postDelayed({
                    requestServiceStop()
                }, 2000)
            }
        } catch (e: Exception) {
        }
    }

    fun finishUpdate(success: Boolean) {
        val appContext = applicationContext
        if (ManualUpdateState.manualUpdateActive.compareAndSet(true, false)) {
            ManualUpdateState.broadcastManualUpdateState(appContext, false)
        }
        appContext?.let { context ->
            context.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                .edit()
                ?.remove("suppress_followup")
                ?.apply()
        }
        UpdateStateGuard.resetState(UpdateMode.MANUAL)
        // Success always uses the success string. On failure, a saved status containing
        // "avertissement" becomes the warnings message, a "no task" status is kept word for word,
        // and anything else becomes the generic failure text.
        val finalMessage = when {
            // Si succès, utiliser le message de complétion
            success -> getString(R.string.update_completed_success)

            // Si échec, regarder le dernier message enregistré
            else -> {
                val sharedPreferences = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                val lastStatus = sharedPreferences.getString(PREF_LAST_STATUS, "") ?: ""

                when {
                    // Si le dernier message indique un avertissement
                    lastStatus.contains("avertissement") -> getString(R.string.update_completed_warnings)

                    // Si le dernier message indique "aucune tâche", le conserver tel quel
                    lastStatus.contains(getString(R.string.text_aucune_tâche)) -> lastStatus

                    // Si c'est un échec sans message spécifique
                    else -> getString(R.string.update_completed_failed)
                }
            }
        }

        try {
            // Mettre à jour lastUpdated si succès
            if (success && database != null && playlistId > 0) {
                try {
                    database?.getPlaylistDao()?.updateLastUpdateDate(playlistId, Date())
                } catch (ex: Exception) {
                }
            }

            // Mettre à jour le SharedPreferences
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putBoolean("is_auto_update_in_progress", false)
                putLong("last_update_time", System.currentTimeMillis())
                putString(PREF_LAST_STATUS, finalMessage)
                // Progress is saved as 100 on success and 0 on failure.
                putInt(PREF_PROGRESS, if (success) 100 else 0)
                commitEditor(this)
            }

            // Envoyer broadcast de complétion
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", success)
            intent.putExtra("message", finalMessage)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)

            // Notifier les callbacks
            val callbacksCopy = ArrayList(callbacks)
            callbacksCopy.forEach { callback ->
                try {
                    callback?.onUpdateComplete(finalMessage, success)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }

            // Mettre à jour l'état
            isUpdating = false

            // Retirer du premier plan si nécessaire
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                isForeground = false
            }
        } catch (e: Exception) {
            // Ignorer silencieusement toutes les exceptions
        }
    }

    fun broadcastUpdateStatus(progress: Int, status: String) {
        // While a stop is requested, only the cancelled message gets through, so a late progress
        // report cannot overwrite it.
        if (stopRequested && !TextUtils.equals(status, getString(R.string.update_cancelled))) {
            Log.d(TAG, "broadcastUpdateStatus ignoré car stopRequested=true (status=$status)")
            return
        }
        // Éviter les mises à jour inutiles
        if (status == currentSource && progress == currentPhase) {
            return // Pas de changement réel
        }

        // These are stored before the throttle check. A status that is throttled and then repeated
        // unchanged is therefore dropped again by the check above.
        currentSource = status
        currentPhase = progress

        try {
            val now = System.currentTimeMillis()

            // Broadcaster toujours au début, à la fin, en cas d'erreur ou de fin; sinon au plus toutes les 500ms
            val shouldBroadcast = progress == 0 || progress == 100 ||
                    status.contains(getString(R.string.text_erreur_lowercase)) ||
                    status.contains(getString(R.string.text_erreur_uppercase)) ||
                    status.contains(getString(R.string.text_terminé)) ||
                    (now - lastBroadcastTime) >= 500

            if (!shouldBroadcast) return
            // Advanced only when a broadcast actually happens, so skipped calls do not push the
            // next window back.
            lastBroadcastTime = now
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, true)
                putString(PREF_LAST_STATUS, status)
                putInt(PREF_PROGRESS, progress)
                commitEditor(this)
            }
            val intent = Intent("com.albevo.wave_iptv.UPDATE_STATUS")
            intent.putExtra("status", status)
            intent.putExtra("progress", progress)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            showNotification("$status ($progress%)", false)

            // Mettre à jour les variables de sauvegarde
            lastStatus = status
            lastProgress = progress

        } catch (e: Exception) {
            try {
                lastStatus = status
                lastProgress = progress
            } catch (ex: Exception) {
            }
        }
    }
    fun cleanupEpg() {
        try {
            Log.d(TAG, "🧹 Début du nettoyage EPG - suppression des programmes > 7 jours passés")
            ensureDatabaseOpen()
            val activePlaylistId = SessionManager2.getInstance(this).getActivePlaylistId()
            // -1 means there is no active playlist.
            if (activePlaylistId == -1L) {
                Log.w(TAG, "Pas de playlist active pour le nettoyage EPG")
                return
            }

            database?.runInTransaction {
                // Supprimer les programmes antérieurs à la date limite (7 jours dans le passé)
                val calendar = Calendar.getInstance()
                // The cutoff is now minus 7 calendar days in the device time zone, keeping the
                // time of day. Run at 10:00 on the 15th, it is 10:00 on the 8th.
                calendar.add(Calendar.DAY_OF_MONTH, -7)
                database?.getEpgDao()?.deleteProgramsBefore(calendar.time, activePlaylistId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur lors du nettoyage EPG (non critique)", e)
        }
    }

    /**
     * This always reports failure with the given message. Unlike finishUpdate, it leaves the
     * foreground state, ManualUpdateState and lastUpdated unchanged.
     */
    fun completeUpdate(message: String) {
        try {
            // 1. Mettre à jour l'état local
            isUpdating = false
            // Cleared so that later broadcastUpdateStatus calls are no longer suppressed.
            stopRequested = false
            // 2. Sauvegarder dans SharedPreferences
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putString(PREF_LAST_STATUS, message)
                putInt(PREF_PROGRESS, 0)
                commitEditor(this)
            }

            // 3. Envoyer le broadcast de complétion
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", false)
            intent.putExtra("message", message)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            val callbacksCopy = ArrayList(callbacks)

            callbacksCopy.forEach { callback ->
                try {
                    callback?.onUpdateComplete(message, false)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }
            Log.d(TAG, "Mise à jour terminée - Succès: false, Message: $message")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur dans completeUpdate", e)
            try {
                isUpdating = false
                val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                commitEditor(prefs.edit().putBoolean(PREF_IS_UPDATING, false))
                // Progress 0 bypasses the 500 ms throttle, so this status is always broadcast
                // unless a stop is requested.
                broadcastUpdateStatus(0, getString(R.string.update_error_finalization))
            } catch (ex: Exception) {
                Log.e(TAG, "❌ Erreur critique dans completeUpdate", ex)
            }
        }
    }

    /**
     * stream_id and name are required; getInt and getString throw JSONException when they are
     * missing. Every other field falls back to a default.
     */
    fun buildChannelEntity(channelJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?, originalOrder: Int): ChaineTVEntity {
        val channel = ChaineTVEntity()
        channel.id=(channelJson.getInt("stream_id"))
        channel.userId=(userId)
        channel.playlistId=(playlistId)
        channel.setName(channelJson.getString("name"))

        try {
            val streamId = channelJson.getInt("stream_id")
            val streamUrl = apiClient.getLiveStreamUrl(streamId)
          channel.streamUrl=(streamUrl)
        } catch (e: Exception) {
            channel.streamUrl=("")
        }

        channel.setLogo(channelJson.optString("stream_icon", ""))
        channel.setEpgChannelId(channelJson.optString("epg_channel_id", ""))
        channel.setCategoryId(channelJson.optString("category_id", ""))
        channel.groupId=(groupId)
        channel.tvArchive=(channelJson.optInt("tv_archive", 0))
        channel.tvArchiveDuration=(channelJson.optInt("tv_archive_duration", 0))
        val addedDate = DateUtils.parseTimestamp(channelJson.optString("added", ""))
        // added falls back to last_modified when parseTimestamp returns 0.
        channel.added=(if (addedDate == 0) DateUtils.parseTimestamp(channelJson.optString("last_modified", "")) else addedDate)
        channel.setEpgChannelId(channelJson.optString("epg_channel_id", ""))
        channel.category=(null)
        channel.groupId=(groupId)
        channel.originalOrder = originalOrder
        Log.v(TAG, "Chaine créée (UpdateService): id=${channel.id}, nom=${channel.name}, userId=${channel.userId}, playlistId=${channel.playlistId}, groupId=${channel.groupId}, originalOrder=${channel.originalOrder}")
        return channel
    }

    @Throws(JSONException::class)
    fun buildFilmEntity(filmJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?): FilmEntity {
        val film = FilmEntity()
        film.id=(filmJson.getInt("stream_id"))
        film.userId=(userId)
        film.playlistId=(playlistId)
        film.name= (filmJson.getString("name"))
        film.description=(filmJson.optString("description", ""))
        try {
            film.streamUrl=(apiClient.getMovieStreamUrl(filmJson.getInt("stream_id")))
        } catch (e: Exception) {
            film.streamUrl=("")
        }
        film.streamIcon= (filmJson.optString("stream_icon", ""))
        film.rating=(filmJson.optString("rating", "0"))
        film.categoryId= (filmJson.optString("category_id", ""))
        // The database must be set before this runs; otherwise !! throws. There is one group
        // lookup per film, and 9999 is the order used when the group is missing.
        val group = database!!.getGroupDao().findById(groupId)
        if (group != null) {
            film.groupOrder=(group.getOrder())
        } else {
            film.groupOrder=(9999)
        }
        val addedDate = DateUtils.parseTimestamp(filmJson.optString("added", ""))
        film.added=(if (addedDate == 0) DateUtils.parseTimestamp(filmJson.optString("last_modified", "")) else addedDate)
        film.containerExtension=(filmJson.optString("container_extension", ""))
        film.groupId=(groupId)
        return film
    }

    @Throws(JSONException::class)
    fun buildSerieEntity(serieJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?): SerieEntity {
        val serie = SerieEntity()
        serie.id=(serieJson.getInt("series_id"))
        serie.userId=(userId)
        serie.playlistId=(playlistId)
        serie.name= (serieJson.getString("name"))
        serie.originalName= (serieJson.getString("name"))
        serie.plot=(serieJson.optString("plot", ""))
        serie.cover=(serieJson.optString("cover", ""))

        // Générer l'URL de la série
        if (serieJson.has("series_id")) {
            try {
                val seriesId = serieJson.getInt("series_id")
                // The URL has the form base/series/username/password/id.mp4, for example series 42
                // gives ".../series/u/p/42.mp4".
                @SuppressLint("DefaultLocale") val seriesUrl = String.format(
                    "%s/series/%s/%s/%d.%s",
                   apiClient.baseUrl,
                    apiClient.username,
                    apiClient.password,
                    seriesId,
                    "mp4"
                )
                serie.streamUrl=(seriesUrl)
            } catch (e: Exception) {
                serie.streamUrl=("")
            }
        } else {
            serie.streamUrl=("")
        }

        serie.categoryId=(serieJson.optString("category_id", ""))

        // Get group order
        val group = database!!.getGroupDao().findById(groupId)
        if (group != null) {
            serie.groupOrder=(group.getOrder())
        } else {
            serie.groupOrder=(9999)
        }

        serie.rating=(serieJson.optString("rating", "0"))
        serie.releaseDate=(serieJson.optString("releaseDate", ""))
        serie.cast=(serieJson.optString("cast", ""))
        serie.director=(serieJson.optString("director", ""))
        serie.genre=(serieJson.optString("genre", ""))
        val lastModified = DateUtils.parseTimestamp(serieJson.optString("last_modified", ""))
        // Series prefer last_modified and fall back to added, the reverse of films and channels.
        serie.lastModified=(if (lastModified == 0) DateUtils.parseTimestamp(serieJson.optString("added", "")) else lastModified)
        serie.youtubeTrailer=(serieJson.optString("youtube_trailer", ""))

        // Handle backdrop_path array (can be empty)
        val backdropArray = serieJson.optJSONArray("backdrop_path")
        if (backdropArray != null && backdropArray.length() > 0) {
            // Only the first backdrop is kept. A missing or empty array leaves the field null
            // until the defaults below fill it in.
            serie.backdropPath=(backdropArray.getString(0))
        }

        serie.groupId=(groupId)

        // Remplacer les valeurs null par des chaînes vides
        if (serie.name == null) serie.name= ("")
        // This runs after name has been defaulted, so originalName never ends up null.
        if (serie.originalName == null) serie.originalName=(serie.name)
        if (serie.plot == null) serie.plot=("")
        if (serie.cover == null) serie.cover=("")
        if (serie.streamUrl == null) serie.streamUrl=("")
        if (serie.rating == null) serie.rating=("")
        if (serie.episodeRunTime == null) serie.episodeRunTime=( "")
        if (serie.rating5Based == null) serie.rating5Based=( "")
        if (serie.backdropPath == null) serie.backdropPath=("")
        if (serie.youtubeTrailer == null) serie.youtubeTrailer=("")
        if (serie.tmdbId == null) serie.tmdbId=("")
        if (serie.categoryId == null) serie.categoryId=("")
        if (serie.genre == null) serie.genre=("")
        if (serie.releaseDate == null) serie.releaseDate=( "")
        if (serie.cast == null) serie.cast=(  "")
        if (serie.director == null) serie.director=(  "")
        if (serie.language == null) serie.language=(  "")

        // Gérer la catégorie
        val category = serie.computeCategory()
        // "Autres" is used when computeCategory returns null.
        serie.categoryName=(category ?: "Autres")
        return serie
    }

    fun buildNotification(title: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code 0
        // means every notification shares the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle(getString(R.string.update_service_title))
        builder.setContentText(title)
        builder.setSmallIcon(R.drawable.ic_sync)
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    fun clearCaches() {
        try {
            // Vider tous les caches
            cache.clear()
            channelIds.clear()
            filmIds.clear()
            pendingSeries.clear()
            tempCache.clear()
            categoryMap.clear()
            channelCache.clear()

            // Attendre un peu pour stabiliser
            try {
                // This blocks the calling thread for 500 ms. If interrupted, the flag is restored
                // and the method returns early.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }

        } catch (e: Exception) {

        }
    }

    fun downloadEpg(
        destFile: File,
        service: UpdateService,
        reload: Boolean,
        epgUrl: String
    ) {
        val maxAttempts = 3
        var attempt = 1
        var lastException: IOException? = null

        // Each attempt restarts from byte zero. destFile is opened with append=false, so a partial
        // file from a failed attempt is overwritten, not extended.
        while (attempt <= maxAttempts) {
            if (!shouldContinueUpdate()) {
                throw InterruptedIOException("EPG download cancelled")
            }

            try {
                val client = openEpgStream(epgUrl, reload)
                    ?: throw IOException("Flux EPG null")

                var totalBytesDownloaded: Long = 0
                // Every layer is nested in use, so all streams and the file close on success,
                // error or cancellation alike.
                client .use { rawStream ->
                        val inputStream =   NetworkUtils.unwrapGzipLayers(rawStream,TAG)
                        inputStream.use {
                        BufferedInputStream(inputStream, 65536).use { bufferedInput ->
                        FileOutputStream(destFile, false).use { fileOutputStream ->
                            BufferedOutputStream(fileOutputStream, 65536).use { bufferedOutput ->
                                val buffer = ByteArray(16384)
                                // elapsedRealtime is monotonic, so changing the wall clock cannot
                                // stall or flood progress reports.
                                var lastProgressTime = SystemClock.elapsedRealtime()
                                var bytesRead: Int
                                while (bufferedInput.read(buffer).also { bytesRead = it } != -1) {
                                    // Checked once per 16 KB chunk, so a stop request takes effect
                                    // within one read.
                                    if (!shouldContinueUpdate()) {
                                        throw InterruptedIOException("EPG download cancelled")
                                    }
                                    bufferedOutput.write(buffer, 0, bytesRead)
                                    totalBytesDownloaded += bytesRead.toLong()
                                    val now = SystemClock.elapsedRealtime()
                                    // Progress is reported at most every 500 ms, always at 82%.
                                    // The size is truncated to whole MB, so 1,572,864 bytes shows
                                    // as 1.
                                    if (now - lastProgressTime > 500) {
                                        val downloadedMB = (totalBytesDownloaded / (1024 * 1024)).toInt()
                                            broadcastUpdateStatus(
                                                82,
                                                service.getString(
                                                    R.string.update_epg_download_progress,
                                                    downloadedMB
                                                )
                                            )
                                            ManualUpdateState.waitWhileManualUpdateActive()
                                        lastProgressTime = now
                                    }
                                }
                                bufferedOutput.flush()
                            }
                        }
                        }
                        }
                    }
                // The logged size never goes below 1, so a 300 KB file is logged as 1 MB.
                val finalSizeMB = Math.max(1, totalBytesDownloaded / (1024 * 1024))
                Log.d(TAG, "📥 Téléchargement EPG complet en $finalSizeMB MB")
                return
            } catch (e: Exception) {
                val ioException = if (e is IOException) e else IOException(e)
                lastException = ioException
                // SocketTimeoutException hérite d'InterruptedIOException mais reste une erreur réseau à réessayer
                val cancelled = ioException is InterruptedIOException && ioException !is SocketTimeoutException
                // Cancellation, the last attempt or a stop request rethrows at once, without
                // sleeping or logging a retry.
                if (cancelled || attempt >= maxAttempts || !shouldContinueUpdate()) {
                    throw ioException
                }
                // Only failures that look like network trouble are retried: socket errors,
                // timeouts, truncated streams, or a message containing "reset", "closed",
                // "timeout" or "connection" in any case. Any other IOException fails on the first
                // attempt.
                val shouldRetry =
                    ioException is SocketException ||
                        ioException is SocketTimeoutException ||
                        ioException is EOFException ||
                        (ioException.message?.lowercase()?.let { msg ->
                            msg.contains("reset") ||
                                msg.contains("closed") ||
                                msg.contains("timeout") ||
                                msg.contains("connection")
                        } == true)
                if (!shouldRetry) {
                    throw ioException
                }
                Log.w(
                    TAG,
                    "⚠️ EPG download attempt $attempt/$maxAttempts failed (${ioException.javaClass.simpleName}): ${ioException.message}"
                )
                try {
                    // Linear backoff: 400 ms after attempt 1 and 800 ms after attempt 2. There is
                    // no sleep after attempt 3 because the check above throws first.
                    Thread.sleep(attempt * 400L)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // The interrupt flag is restored before the exception is converted, so callers
                    // further up still see the interrupt.
                    throw IOException("Download retry interrupted", interrupted)
                }
                attempt++
            }
        }
        // Fallback after the loop. Every path inside the loop already returns or throws.
        lastException?.let { throw it }
        throw IOException("EPG download failed unexpectedly")
    }
}


class UpdateState {
    // Compteurs
    var categories = 0
    var channels = 0
    var films = 0
    var series = 0
    var totalChannels = 0
    var totalFilms = 0
    var totalSeries = 0

}

object UpdateMutex {
    private val lock = ReentrantLock()
     val  isUpdating = AtomicBoolean(false)

    /**
     * Returns false on timeout. The lock is reentrant, so the holding thread must call unlock once
     * for each successful lock.
     */
    fun tryLock(timeout: Long, unit: TimeUnit): Boolean {
        return lock.tryLock(timeout, unit)
    }

    /**
     * Must run on the thread that holds the lock; ReentrantLock throws
     * IllegalMonitorStateException otherwise.
     */
    fun unlock() {
        lock.unlock()
    }

    /**
     * Clears the flag and releases the lock once. The same holding-thread rule as unlock applies.
     */
    fun reset() {
        isUpdating.set(false)
        lock.unlock()
    }
}

object MemoryMonitor {
    private var lastLogTime: Long = 0L

    fun logIfNeeded() {
        val now = System.currentTimeMillis()
        // Checks run at most every 10 s. lastLogTime moves forward even when no warning is logged.
        if (now - lastLogTime > 10000) {
            val runtime = Runtime.getRuntime()
            val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
            val maxMB = runtime.maxMemory() / (1024 * 1024)

            // Warns above 85% of the max heap. With a max of 512 MB, that means more than 435.2 MB
            // used, so 436 MB or more.
            if (usedMB > maxMB * 0.85) {
                Log.w("MemoryMonitor", "⚠️ MÉMOIRE CRITIQUE: $usedMB/$maxMB MB")
            }

            lastLogTime = now
        }
    }
}
