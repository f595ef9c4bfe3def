// Parked part of app.ui.CallbackDispatcher: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of CallbackDispatcher when its target compiles.
import android.support.v4.media.session.h_2
import com.google.crypto.tink.shaded.protobuf.d_2
import com.google.firebase.encoders.EncodingException
import com.albevo.wave_iptv.LoginActivity
import com.albevo.wave_iptv.M3ULoadingActivity

// in: override fun a(): Any? {
            10 -> {
                val eventStore = target as w6.g_2
                val builder = androidx.emoji2.text.t_2(22, false)
                builder.b = null
                builder.c = ArrayList<Any?>()
                builder.d = null
                builder.e = ""
                val map = HashMap<Any?, Any?>()
                val database = eventStore.a()
                // The read of dropped-event rows runs in a transaction so every row comes from one
                // consistent snapshot.
                database.beginTransaction()
                val metrics = try {
                    val loaded = w6.g_2.E(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", emptyArray<String>()),
                        androidx.media3.exoplayer.hls.a_2(eventStore, map, builder, 12)
                    ) as s6.a_2
                    // Marking success before endTransaction commits; if anything above throws,
                    // endTransaction rolls back.
                    database.setTransactionSuccessful()
                    loaded
                } finally {
                    database.endTransaction()
                }
                return metrics
            }

// in: override fun a(): Any? {
            11 -> {
                val eventStore = target as w6.g_2
                // Cutoff is eventStore.b.e() minus eventStore.d.d; with 1,000,000 and 600,000 the
                // cutoff is 400,000, and only rows with timestamp_ms below it are counted and
                // deleted.
                val cutoff = eventStore.b.e() - eventStore.d.d
                val database = eventStore.a()
                database.beginTransaction()
                val deleted = try {
                    val args = arrayOf(cutoff.toString())
                    // Counting per transport happens before the delete, in the same transaction
                    // and with the same args, so every deleted row is first recorded as
                    // MESSAGE_TOO_OLD.
                    val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            eventStore.h(count, s6.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if recording a drop
                        // throws.
                        cursor.close()
                    }
                    // The number of deleted rows is what this kind returns.
                    val removed = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    removed
                } finally {
                    database.endTransaction()
                }
                return deleted
            }

// in: override fun a(): Any? {
            12 -> {
                val eventStore = (target as v6.f_2).i as w6.g_2
                val database = eventStore.a()
                database.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping last_metrics_upload_ms share one
                    // transaction, so either both apply or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.b.e())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

// in: override fun a(): Any? {
            else -> {
                val uploader = target as v6.g_2
                @Suppress("UNCHECKED_CAST")
                for (event in (uploader.b as w6.g_2).e(com.google.firebase.perf.transport.a_2(27)) as Iterable<p6.j>) {
                    uploader.c.a(event, 1, false)
                }
                return null
            }

// in: override fun onActivityResult(resultValue: Any?) {
            1 -> {
                val activityResult = resultValue as ActivityResult
                val self = target as PlaylistManagementActivity
                Log.d("PlaylistMgmtAct", "Retour d'activité avec resultCode: ${activityResult.resultCode}")
                val requestCode = activityResult.resultCode
                // -1 is Activity.RESULT_OK; both outcomes refresh and reload the list, and only
                // the posted task kind differs, 4 on success and 0 otherwise.
                if (requestCode == -1) {
                    val data = activityResult.data
                    // The new playlist extras are only logged; the refresh below does not depend
                    // on them.
                    if (data != null && data.hasExtra("new_playlist_id")) {
                        val playlistId = data.getLongExtra("new_playlist_id", -1L)
                        val name = data.getStringExtra("new_playlist_name")
                        Log.d("PlaylistMgmtAct", "Nouvelle playlist ajoutée: ID=$playlistId, Name=$name")
                    }
                    Log.d("PlaylistMgmtAct", "Retour d'une activité Playlist (Ajout/Modif) avec succès. Rafraîchissement de la liste.")
                    self.playlistController.refresh()
                    self.contentView.post(PostedTask(self, 4))
                    self.loadPlaylists(false)
                } else {
                    Log.d("PlaylistMgmtAct", "Retour d'une activité Playlist (Ajout/Modif) sans succès ou annulé.")
                    self.playlistController.refresh()
                    self.contentView.post(PostedTask(self, 0))
                    self.loadPlaylists(false)
                }
            }

// in: override fun onActivityResult(resultValue: Any?) {
            else -> {
                val activityResult = resultValue as ActivityResult
                val fragment = target as ConnectionMenuSlideFragment
                val model = fragment.cloudSyncViewModel
                // With no view model the result is dropped; 0 is Activity.RESULT_CANCELED and gets
                // its own message.
                if (model != null) {
                    if (activityResult.resultCode == 0) {
                        model.reportError(fragment.getString(R.string.cloud_sync_sign_in_cancelled))
                    } else {
                        val data = activityResult.data
                        if (data == null) {
                            model.reportError(fragment.getString(R.string.cloud_sync_sign_in_error_generic))
                        } else {
                            try {
                                // getResult throws ApiException when sign-in failed, and that is
                                // reported as the generic error.
                                model.handleSignInResult(
                                    GoogleSignIn.getSignedInAccountFromIntent(data)
                                        .getResult(ApiException::class.java) as GoogleSignInAccount
                                )
                            } catch (e: ApiException) {
                                fragment.cloudSyncViewModel!!.reportError(fragment.getString(R.string.cloud_sync_sign_in_error_generic))
                            }
                        }
                    }
                }
            }

// in: class body of CallbackDispatcher
    // Event store maintenance work, chosen by kind
    override fun a(): Any? {
        // Kinds 10, 11 and 12 each run inside one database transaction; any other kind takes the
        // loop over w6.g_2.e results.
        when (kind) {
        }
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val deferred = target as Deferred<*>
        // The completer is settled when the Deferred finishes; the returned string is only the
        // debug label CallbackToFutureAdapter uses for the future.
        deferred.invokeOnCompletion(androidx.lifecycle.w0_2(completer, deferred, 5))
        return "Deferred.asListenableFuture"
    }


// in: class body of CallbackDispatcher
    // Sends the gzipped request body; connection failures map to 500, encoding failures to 400
    @Throws(IOException::class)
    fun postRequest(request: DatabaseHolder): d_2 {
        val backend = target as n6.b_2
        val logTag = "TRuntime.${"CctTransportBackend"}"
        if (Log.isLoggable(logTag, 4)) {
            Log.i(logTag, String.format("Making request to: %s", request.value as URL))
        }
        // Redirects are not followed, so 301, 302 and 307 come back to the caller with the
        // Location URL.
        val connection = (request.value as URL).openConnection() as HttpURLConnection
        connection.setConnectTimeout(30000)
        // Connect timeout is fixed at 30 seconds; read timeout comes from backend.g.
        connection.setReadTimeout(backend.g)
        connection.setDoOutput(true)
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.2.0"))
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.extra as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Only failures while opening and writing the body are mapped to status codes;
        // getResponseCode and the response read can still throw IOException.
        try {
            connection.getOutputStream().use { out ->
                GZIPOutputStream(out).use { gZIPOutputStream ->
                    backend.a.encode(request.payload as o6.m_2, BufferedWriter(OutputStreamWriter(gZIPOutputStream)))
                }
            }
        } catch (e: ConnectException) {
            h_2.l(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return d_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            h_2.l(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return d_2(500, null, 0L)
        } catch (e2: EncodingException) {
            h_2.l(e2, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return d_2(400, null, 0L)
        } catch (e3: IOException) {
            h_2.l(e3, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return d_2(400, null, 0L)
        }
        val responseCode = connection.getResponseCode()
        val logTag2 = "TRuntime.${"CctTransportBackend"}"
        if (Log.isLoggable(logTag2, 4)) {
            Log.i(logTag2, String.format("Status Code: %d", responseCode))
        }
        h_2.k("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        h_2.k("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Non-200 and non-redirect codes return at once with no body read and a wait of 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return d_2(responseCode, null, 0L)
            }
            val inputStream = connection.getInputStream()
            return inputStream.use {
                // The body is unzipped only when the server marks it gzip; the parsed response
                // supplies the wait value.
                val responseStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                responseStream.use {
                    val waitMillis = o6.t_2.a(BufferedReader(InputStreamReader(responseStream))).a
                    d_2(responseCode, null, waitMillis)
                }
            }
        } else {
            return d_2(responseCode, URL(connection.getHeaderField("Location")), 0L)
        }
    }

    override fun onComplete(task: Task<Any?>) {
        val self = target as LoginActivity
        if (task.isSuccessful) {
            Toast.makeText(self, self.getString(R.string.toast_login_successful), Toast.LENGTH_SHORT).show()
            val intent = Intent(self, M3ULoadingActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP together with FLAG_ACTIVITY_NEW_TASK, so the login screen
            // does not stay below the loading screen.
            intent.addFlags(67108864 or 268435456)
            self.startActivity(intent)
            self.finish()
        } else {
            Toast.makeText(self, self.getString(R.string.toast_login_failed, task.exception!!.message), Toast.LENGTH_SHORT).show()
        }
    }


// in: class body of CallbackDispatcher
    // Moves the bottom sheet to its next state when the drag handle is activated
    override fun e(view: View?): Boolean {
        val self = target as BottomSheetDragHandleView
        // Returns false and leaves the sheet unchanged while self.f is false.
        if (!self.f) {
            return false
        }
        val sheet = self.d
        val shouldMinimizeFirst = sheet.b
        val currentState = sheet.O
        // Collapsed goes to expanded when sheet.b is set, otherwise to half-expanded; expanded
        // goes back the same way.
        if (currentState == BottomSheetBehavior.STATE_COLLAPSED) {
            sheet.K(
                if (shouldMinimizeFirst) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            )
        } else if (currentState == BottomSheetBehavior.STATE_EXPANDED) {
            sheet.K(
                if (shouldMinimizeFirst) {
                    BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            )
        } else {
            // From any other state, such as half-expanded, self.j chooses between expanded and
            // collapsed.
            sheet.K(
                if (self.j) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    BottomSheetBehavior.STATE_COLLAPSED
                }
            )
        }
        // True reports the action as handled.
        return true
    }

// in: the class header (the interfaces whose members are parked above; the build keeps ActivityResultCallback)
) : OnCompleteListener<Any?>, ActivityResultCallback<Any?>, w0.n_2, CallbackToFutureAdapter.Resolver<Any?>,
    OnSuccessListener<Any?>, x6.b_2<Any?> {

// in: class body of CallbackDispatcher
    override fun onSuccess(result: Any?) {
        // The callable result is only type-checked; success alone drives the refresh and the
        // message.
        val result = result as HttpsCallableResult
        val self = target as ConfigHolder
        val viewModel = self.value as CloudUser
        viewModel.updatePremiumStatus(true)
        val e0 = viewModel.statusMessage as androidx.lifecycle.e0_2
        e0.i((viewModel.appContext as Context).getString(R.string.fire_revoke_device_success))
        val e0_2 = viewModel.isLoading as androidx.lifecycle.e0_2
        e0_2.i(false)
    }
