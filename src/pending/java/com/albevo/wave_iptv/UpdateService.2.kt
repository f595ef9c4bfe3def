// Part 2 of com.albevo.wave_iptv.UpdateService (src/main/java/com/albevo/wave_iptv/UpdateService.kt), kept
// pending: the legacy DatabaseHelper (users, countries and their links), which nothing calls and which needs
// types and DAOs the database no longer has (XtreamProfile, UtilisateurEntity, Pays, UtilisateurPaysCrossRef,
// getPaysDao, getUserPaysDao); and the M3U refresh performM3uUpdate, which needs app.update.M3uPlaylistUpdater
// (pending) and ObjectHolder's kind-10 progress role; UpdateTask2's last step ran it for an M3U playlist
// (`success = serviceThis.useM3u ? serviceThis.performM3uUpdate() : serviceThis.performUpdate()`).
package com.albevo.wave_iptv

import app.update.M3uPlaylistUpdater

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


    fun performM3uUpdate(): Boolean {
        userId = SessionManager2.getInstance(applicationContext).currentUserId()
        playlistId = SessionManager2.getInstance(applicationContext).currentPlaylistId()
        // -1 marks an unset user or playlist, and both must be set.
        if (userId != -1L && playlistId != -1L) {
            ensureDatabaseOpen()
            // ensureDatabaseOpen may leave the field null, so the result is checked before use.
            if (database == null) {
                abortUpdate(getString(R.string.update_database_init_failed))
                return false
            }

            val database = this.database!!
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)

            // Vérifier si c'est une mise à jour automatique
            val isAutoUpdate = prefs.getBoolean("is_auto_update_in_progress", false)

            // Pour la mise à jour automatique, tout synchroniser; sinon, suivre les préférences utilisateur
            val syncFilms = isAutoUpdate || prefs.getBoolean("update_films", true)
            val syncSeries = isAutoUpdate || prefs.getBoolean("update_series", true)
            val syncChannels = isAutoUpdate || prefs.getBoolean("update_channels", true)
            val syncEpg = isAutoUpdate || prefs.getBoolean("update_epg", true)
            val keepFavorites = prefs.getBoolean("keep_favorites", true)

            val current: PlaylistEntity? = database.getPlaylistDao().getPlaylistById(playlistId)
            if (current == null) {
                abortUpdate(getString(R.string.update_error_invalid_playlist))
                return false
            }

            val serverUrl = current.serverUrl
            if (TextUtils.isEmpty(serverUrl)) {
                abortUpdate(getString(R.string.update_error_invalid_playlist))
                return false
            }

            val updater = M3uPlaylistUpdater(applicationContext, database, userId, playlistId)
            val filters = ImportTargets(syncFilms, syncSeries, syncChannels)
            val success = booleanArrayOf(true)
            val parsed = updater.runUpdate(serverUrl, filters, ObjectHolder(this, success, 10))
            // Success needs both the return value and the flag carried in the holder to be true.
            if (!parsed || !success[0]) {
                return false
            }

            // The EPG is skipped, and the update still reports success, when it is disabled or the
            // update should stop.
            return if (!syncEpg || !shouldContinueUpdate()) true else this.updateEpgOptimized()
        } else {
            abortUpdate(getString(R.string.update_error_user_playlist))
            return false
        }
    }
