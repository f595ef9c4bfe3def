// Part 2 of com.albevo.wave_iptv.UpdateService (src/main/java/com/albevo/wave_iptv/UpdateService.kt), kept
// pending: the legacy DatabaseHelper (users, countries and their links), which nothing calls and which needs
// types and DAOs the database no longer has (XtreamProfile, UtilisateurEntity, Pays, UtilisateurPaysCrossRef,
// getPaysDao, getUserPaysDao).
package com.albevo.wave_iptv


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
