package app.iptv.util

import access.AccessCallback
import adapters.EntityAdapter
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.d2_2
import androidx.recyclerview.widget.h2_2
import androidx.recyclerview.widget.x1_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.myapp.wave.R
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.dao.ContinueWatchingDao
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao
import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity
import data.InsertionAdapter
import data.SqlStatement
import data.UpdateAdapter
import app.ui.i1_2
import app.ui.wl
import java.io.File
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import nb.r1_2

class ObjectHolder : v4.n_2, UpdateCallback, AccessCallback, m.a_2, yb.f_2, ContinueWatchingDao, PlaylistSyncMappingDao, OnCompleteListener<Any?>, r6.b_2 {
    // Selects which role this instance plays; the constructors and toString switch on it
    @JvmField val kind: Int
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null
    companion object {
        @JvmField var instance: ObjectHolder? = null
        /**
         * Keeps only the application context, so the singleton holds no Activity.
         */
        @JvmStatic @Synchronized fun getInstance(context: Context): ObjectHolder { if (instance == null) instance = ObjectHolder(context.applicationContext); return instance!! }
    }
    /**
     * Kind 17 keeps key order in primary and entries in secondary. Kind 23 pairs a lock object
     * with the token map. Other kinds get the array map and list used by the layout methods.
     */
    constructor(kind: Int) { this.kind = kind; when (kind) { 17 -> { primary = ArrayList<String>(); secondary = HashMap<String, MutableList<Any?>>() }; 21 -> { primary = Collections.emptyList<Any?>(); secondary = Collections.emptyList<Any?>() }; 23 -> { primary = Any(); secondary = LinkedHashMap<x3.a_2, p3.j>() }; 24 -> { primary = p4.b_2(); secondary = null }; else -> { primary = w.k_2(0); secondary = w.h_2() } } }
    constructor(kind: Int, flag: Boolean) { this.kind = kind }
    /**
     * Loads the saved keywords into the observable list at once, so observers see them before any
     * add.
     */
    constructor(context: Context) { kind = 0; val k = androidx.lifecycle.e0_2(ArrayList<String>()); secondary = k; val p = context.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE); primary = p; k.k(ArrayList<String>(p.getStringSet("search_keywords", HashSet<String>())!!)) }
    /**
     * Double-checked under r1.a_2.a, so the shared editable factory is built once. If the
     * ChangeWatcher class lookup fails, it is ignored and the factory is still installed.
     */
    constructor(editText: EditText) { kind = 26; primary = editText; val watcher = r1.h_2(editText); secondary = watcher; editText.addTextChangedListener(watcher); if (r1.a_2.b == null) { val lock = r1.a_2.a; synchronized(lock) { if (r1.a_2.b == null) { val factory = r1.a_2(); try { r1.a_2.c = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false, r1.a_2::class.java.classLoader) } catch (e: Throwable) {}; r1.a_2.b = factory } } }; editText.setEditableFactory(r1.a_2.b) }
    constructor(value: c4.h0_2) { kind = 24; primary = p4.b_2(); secondary = value }
    /**
     * deleteById needs secondary as a SqlStatement and insert needs an InsertionAdapter. Kind 15
     * gives the adapter and any other kind gives the statement.
     */
    constructor(database: AppDatabase_Impl, kind: Int) { this.kind = kind; primary = database; if (kind == 15) { secondary = InsertionAdapter(database, 18); UpdateAdapter(database, 21); EntityAdapter(database, 19); EntityAdapter(database, 20) } else { SqlStatement(database, 14); secondary = SqlStatement(database, 15); InsertionAdapter(database, 8); UpdateAdapter(database, 9) } }
    constructor(builder: wl) { kind = 28; primary = builder.b as tb.a_2; val raw = builder.c as e4.c_2; secondary = rb.d_2(raw) }
    /**
     * The first argument goes into secondary and the second into primary; the four-argument form
     * keeps them in order.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int) { this.kind = kind; this.secondary = primary; this.primary = secondary }
    constructor(primary: Any?, secondary: Any?, dummy: Boolean, kind: Int) { this.kind = kind; this.primary = primary; this.secondary = secondary }
    constructor(locale: Locale) { kind = 5; primary = locale; secondary = DateFormatSymbols.getInstance(locale).shortMonths; val cal = Calendar.getInstance(locale); val min = cal.getMinimum(Calendar.DAY_OF_MONTH); val max = cal.getMaximum(Calendar.DAY_OF_MONTH); val days = arrayOfNulls<String>(max - min + 1); for (day in min..max) { days[day - min] = String.format("%02d", day) } }
    /**
     * Equal bounds are allowed; start.a above end.a throws.
     */
    constructor(start: k7.h_2, end: k7.h_2) { kind = 16; if (!(start.a <= end.a)) throw IllegalArgumentException(); primary = start; secondary = end }
    constructor(status: r1_2, value: Any?) { kind = 20; a.a_2.q(status, "status"); primary = status; secondary = value }
    constructor(database: p2.w_2) { kind = 22; primary = database; val set: MutableSet<Any?> = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>()); secondary = set }

    override fun p(obtainedEncryptionKey: v4.k_2): Int = 2
    override fun m(data: Any?, file: File?, options: v4.k_2): Boolean { val resource = data as x4.w_2; val drawable = e5.d_2((resource.get() as BitmapDrawable).bitmap, primary as y4.a_2); return (secondary as e5.b_2).m(drawable, file, options) }
    fun finishEditing(context: androidx.leanback.widget.h0_2, textView: TextView?) { val previous = context.c(textView); if (textView === previous.c) throw NullPointerException(); if (textView === previous.b) throw NullPointerException(); val adapter = context.j; adapter?.h(); throw NullPointerException() }
    fun refocusEditedItem(context: androidx.leanback.widget.h0_2, view: TextView?) { val previous = context.c(view); if (view === previous.c) throw NullPointerException(); if (view === previous.b) throw NullPointerException(); val listener = (secondary as EditActionGroup).listener; previous.itemView.requestFocus() }
    /**
     * Blank or null keywords are ignored; trimming drops every char up to ' '. The stored set is
     * copied before the remove, so the set handed out by the preferences is never changed. The
     * keyword moves to the front without duplicates, and the list is cut to 30.
     */
    fun addSearchKeyword(keyword: String?) { if (keyword != null && keyword.trim { it <= ' ' }.isNotEmpty()) { val trimmed = keyword.trim { it <= ' ' }; val emptySet = HashSet<String>(); val prefs = primary as SharedPreferences; val existing = prefs.getStringSet("search_keywords", emptySet)!!; val updated = ArrayList(LinkedHashSet<String>(existing).apply { remove(trimmed) }); updated.add(0, trimmed); val limited: List<String> = if (updated.size > 30) updated.subList(0, 30) else updated; prefs.edit().putStringSet("search_keywords", LinkedHashSet<String>(limited)).apply(); (secondary as androidx.lifecycle.e0_2<List<String>>).k(limited) } }
    override fun j0(mode: m.b_2?, item: MenuItem?): Boolean = (primary as m.a_2).j0(mode, item)
    override fun onCancel() {}
    override fun l0(mode: m.b_2?, menu: n.k_2?): Boolean = (primary as m.a_2).l0(mode, menu)
    override fun x(mode: m.b_2?) { (primary as m.a_2).x(mode); val appCompat = secondary as i.z_2; if (appCompat.z != null) appCompat.o_3.decorView.removeCallbacks(appCompat.A); if (appCompat.y != null) { appCompat.B?.b(); val animator = v0.s0_2.b(appCompat.y); animator.a(0.0f); appCompat.B = animator; animator.d(i.s_2(this, 2)) }; (appCompat.q as i.n_2).onSupportActionModeFinished(appCompat.x); appCompat.x = null; v0.f0_2.c(appCompat.D); appCompat.K() }
    override fun a(disposable: ac.b_2?) { dc.a_2.c(primary as ic.a_2, disposable) }
    /**
     * Reuses the existing entry or takes one from the pool, and sets bit 8 alongside the stored c.
     */
    fun addToPostLayout(path: x1_2, drawable: androidx.navigation.g0_2?) { val map = primary as w.k_2; val fadeInfo = (map.get(path) as h2_2?) ?: h2_2.a().also { map.put(path, it) }; fadeInfo.c = drawable; fadeInfo.a = fadeInfo.a or 8 }
    /**
     * Only the last matching slot is marked with w.i_2.a, and list.a is set only when the mark is
     * new. The fade entry is cleared before it returns to the pool.
     */
    fun removeViewHolder(path: x1_2) { val list = secondary as w.h_2; var i = list.g() - 1; while (i >= 0) { if (path === list.h(i)) { if (list.c[i] !== w.i_2.a) { list.c[i] = w.i_2.a; list.a = true }; break }; i-- }; val map = primary as w.k_2; val fadeInfo = map.remove(path) as h2_2?; if (fadeInfo != null) { fadeInfo.a = 0; fadeInfo.b = null; fadeInfo.c = null; h2_2.d.c(fadeInfo) } }
    fun clear() { val primaryArray = primary as IntArray?; if (primaryArray != null) java.util.Arrays.fill(primaryArray, -1); secondary = null }
    // Grows the position array; new slots are filled with -1
    fun ensureSize(minSize: Int) { val current = primary as IntArray?; if (current == null) { primary = IntArray(Math.max(minSize, 10) + 1); java.util.Arrays.fill(primary as IntArray, -1) } else if (minSize >= current.size) { var newLength = current.size; while (newLength <= minSize) newLength *= 2; primary = IntArray(newLength); System.arraycopy(current, 0, primary as IntArray, 0, current.size); java.util.Arrays.fill(primary as IntArray, current.size, (primary as IntArray).size, -1) } }
    /**
     * ensureSize(endIndex) runs first so the copied tail exists. The tail moves left by count and
     * the last count slots become -1. Watchers inside [start, end) are dropped and later ones move
     * down; e.g. start 2, count 3 drops positions 2 to 4 and turns 7 into 4. The loop runs
     * backwards so removeAt skips nothing.
     */
    fun offsetForRemoval(startIndex: Int, count: Int) { val current = primary as IntArray?; if (current == null || startIndex >= current.size) return; val endIndex = startIndex + count; ensureSize(endIndex); val primaryArray = primary as IntArray; System.arraycopy(primaryArray, endIndex, primaryArray, startIndex, primaryArray.size - startIndex - count); java.util.Arrays.fill(primary as IntArray, (primary as IntArray).size - count, (primary as IntArray).size, -1); val watchers = secondary as ArrayList<d2_2>? ?: return; for (index in watchers.size - 1 downTo 0) { val watcher = watchers[index]; if (watcher.a < startIndex) continue; if (watcher.a < endIndex) watchers.removeAt(index) else watcher.a -= count } }
    /**
     * Slots from index onward move right by count and the new slots become -1; values pushed past
     * the end are lost. Watchers at or after index move up, e.g. index 3, count 2 turns 3 into 5.
     */
    fun offsetForAddition(index: Int, count: Int) { val current = primary as IntArray?; if (current == null || index >= current.size) return; val endIndex = index + count; ensureSize(endIndex); val primaryArray = primary as IntArray; System.arraycopy(primaryArray, index, primaryArray, endIndex, primaryArray.size - index - count); java.util.Arrays.fill(primary as IntArray, index, index + count, -1); val watchers = secondary as ArrayList<d2_2>? ?: return; for (i in watchers.size - 1 downTo 0) { val watcher = watchers[i]; if (watcher.a >= index) watcher.a += count } }
    /**
     * Clears only bit 1; a path with no entry is ignored.
     */
    fun removeFromDisappearedInLayout(path: x1_2) { val fadeInfo = (primary as w.k_2).get(path) as h2_2? ?: return; fadeInfo.a = fadeInfo.a and 1.inv() }
    /**
     * Flag 4 returns and clears b, flag 8 returns and clears c; any other flag whose bits are set
     * throws. Once neither bit 4 nor bit 8 is left, the entry leaves the map, is reset and goes
     * back to the h2_2.d pool. An unset bit returns null without checking the flag.
     */
    fun popFromLayoutStep(path: x1_2, disappearFlag: Int): androidx.navigation.g0_2? { val map = primary as w.k_2; val index = map.d(path); if (index < 0) return null; val fadeInfo = map.j(index) as h2_2? ?: return null; return if (fadeInfo.a and disappearFlag != 0) { fadeInfo.a = fadeInfo.a and disappearFlag.inv(); val removedListener = if (disappearFlag == 4) fadeInfo.b else { if (disappearFlag != 8) throw IllegalArgumentException("Must provide flag PRE or POST"); fadeInfo.c }; if (fadeInfo.a and 12 == 0) { map.h(index); fadeInfo.a = 0; fadeInfo.b = null; fadeInfo.c = null; h2_2.d.c(fadeInfo) }; removedListener } else null }
    fun obtain(minX: Float, minY: Float, maxX: Any?, maxY: Any?, startX: Float, startY: Float, endX: Float): Any? { val context = primary as p4.b_2; context.a = minX; context.b = minY; context.c = maxX; context.d = maxY; context.e = startX; context.f = startY; context.g = endX; return buildResult(context) }
    fun buildResult(context: p4.b_2): Any? = secondary as c4.h0_2?
    fun tokenFor(path: x3.a_2): p3.j = synchronized(primary!!) { val tokens = secondary as LinkedHashMap<x3.a_2, p3.j>; tokens[path] ?: p3.j(path).also { tokens[path] = it } }
    fun remove(path: x3.a_2): p3.j? = synchronized(primary!!) { (secondary as LinkedHashMap<x3.a_2, p3.j>).remove(path) }
    fun contains(path: x3.a_2): Boolean = synchronized(primary!!) { (secondary as LinkedHashMap<x3.a_2, p3.j>).containsKey(path) }
    /**
     * Matches are collected first and removed afterwards, so the map is not changed while it is
     * iterated. The result keeps insertion order.
     */
    fun removeAllForWorkSpec(id: String): List<p3.j> = synchronized(primary!!) { val current = secondary as LinkedHashMap<x3.a_2, p3.j>; val matches = LinkedHashMap<x3.a_2, p3.j>(); for ((entryId, entryJob) in current) { if (entryId.a == id) matches[entryId] = entryJob }; for (entryId in matches.keys) { current.remove(entryId) }; matches.values.toList() }
    /**
     * lastFocusedView is set before requestFocus, and a null primary throws there.
     */
    override fun retry() { val context = secondary as FilmsActivity; Log.d("FadeMove", "🔄 Click sur Historique - Accès accordé - Adaptateur actuel: ".plus(if (context.recyclerView.adapter === context.mainAdapter) "adapter principal" else if (context.recyclerView.adapter === context.historyAdapter) "historyAdapter" else "inconnu")); context.currentCategory = "all"; context.refreshContent(); val focused = primary as View?; context.lastFocusedView = focused; focused!!.requestFocus(); context.isHistoryMode = true; context.isFilterActive = false; context.setHistorySelected(true); context.categoryContainer?.visibility = View.GONE; context.historyContainer?.visibility = View.VISIBLE }
    /**
     * Slot 0 of the shared array records the flag. Progress is reported only when the flag is
     * false, at 95, with a fallback text when message is null.
     */
    override fun error(message: String?, showConfigButton: Boolean) { (primary as BooleanArray)[0] = showConfigButton; if (!showConfigButton) { val service = secondary as UpdateService; service.updateProgress(95, message ?: service.getString(R.string.update_error_invalid_playlist)) } }
    /**
     * Reported progress never exceeds 95, however high the input.
     */
    override fun onProgress(progress: Int, status: String?) { val limited = Math.min(progress, 95); (secondary as UpdateService).updateProgress(limited, status) }
    override fun isCancelled(): Boolean = (secondary as UpdateService).isCancelled()
    /**
     * Each key is listed once, in first-request order.
     */
    @Synchronized fun entriesFor(key: String): MutableList<Any?> { if (!(primary as ArrayList<String>).contains(key)) (primary as ArrayList<String>).add(key); return (secondary as HashMap<String, MutableList<Any?>>).getOrPut(key) { ArrayList() } }
    /**
     * Keys are scanned in registration order and keys with no entries are skipped. Each result
     * class appears once.
     */
    @Synchronized fun getResourceClasses(obj: Class<*>, target: Class<*>): ArrayList<Class<*>> { val result = ArrayList<Class<*>>(); for (key in primary as ArrayList<String>) { for (item in (secondary as HashMap<String, List<l5.c_2<*, *>>>)[key] ?: continue) { if (item.a.isAssignableFrom(obj) && target.isAssignableFrom(item.b) && !result.contains(item.b)) result.add(item.b) } }; return result }
    /**
     * The statement goes back through l even if execution or m throws. m runs whether or not
     * query.c() succeeds.
     */
    override fun deleteById(id: Long) { val database = primary as AppDatabase_Impl; database.b(); val statement = secondary as SqlStatement; val query = statement.a(); query.q(1, id); try { database.c(); try { query.c(); database.s() } finally { database.m() } } finally { statement.l(query) } }
    /**
     * Returns null when no row matches. A null lastSyncedAt reaches the converter as null, and the
     * cursor and query are released on every path.
     */
    override fun getByRemotePlaylistUuid(remoteUuid: String?): PlaylistSyncMappingEntity? { val query = p2.y_2.c(1, "SELECT * FROM playlist_sync_mapping WHERE remotePlaylistUuid = ? LIMIT 1"); query.j(1, remoteUuid); val database = primary as AppDatabase_Impl; database.b(); val cursor: Cursor = a.a_2.W(database, query, false); var entity: PlaylistSyncMappingEntity? = null; try { val playlistIdIndex = q9.c0_2.m("playlistId", cursor); val remoteUuidIndex = q9.c0_2.m("remotePlaylistUuid", cursor); val userIdIndex = q9.c0_2.m("userId", cursor); val lastSyncedAtIndex = q9.c0_2.m("lastSyncedAt", cursor); val lastRevisionIndex = q9.c0_2.m("lastRevision", cursor); if (cursor.moveToFirst()) { entity = PlaylistSyncMappingEntity().apply { playlistId = cursor.getLong(playlistIdIndex); remotePlaylistUuid = cursor.getString(remoteUuidIndex); userId = cursor.getLong(userIdIndex); lastSyncedAt = Converters.fromTimestamp(if (cursor.isNull(lastSyncedAtIndex)) null else cursor.getLong(lastSyncedAtIndex)); lastRevision = cursor.getLong(lastRevisionIndex) } } } finally { cursor.close(); query.release() }; return entity }
    override fun getByPlaylistId(playlistId: Long): PlaylistSyncMappingEntity? { val query = p2.y_2.c(1, "SELECT * FROM playlist_sync_mapping WHERE playlistId = ? LIMIT 1"); query.q(1, playlistId); val database = primary as AppDatabase_Impl; database.b(); val cursor: Cursor = a.a_2.W(database, query, false); var entity: PlaylistSyncMappingEntity? = null; try { val playlistIdIndex = q9.c0_2.m("playlistId", cursor); val remoteUuidIndex = q9.c0_2.m("remotePlaylistUuid", cursor); val userIdIndex = q9.c0_2.m("userId", cursor); val lastSyncedAtIndex = q9.c0_2.m("lastSyncedAt", cursor); val lastRevisionIndex = q9.c0_2.m("lastRevision", cursor); if (cursor.moveToFirst()) { entity = PlaylistSyncMappingEntity().apply { this.playlistId = cursor.getLong(playlistIdIndex); remotePlaylistUuid = cursor.getString(remoteUuidIndex); userId = cursor.getLong(userIdIndex); lastSyncedAt = Converters.fromTimestamp(if (cursor.isNull(lastSyncedAtIndex)) null else cursor.getLong(lastSyncedAtIndex)); lastRevision = cursor.getLong(lastRevisionIndex) } } } finally { cursor.close(); query.release() }; return entity }
    override fun insert(mapping: PlaylistSyncMappingEntity?) { val database = primary as AppDatabase_Impl; database.b(); database.c(); try { (secondary as InsertionAdapter).r(mapping); database.s() } finally { database.m() } }
    /**
     * The completion leaves the pending set under service.f, the same lock other users of
     * service.e are expected to hold.
     */
    override fun onComplete(task: Task<Any?>) { val service = primary as n8.d_2; val completion = secondary as TaskCompletionSource<*>; synchronized(service.f) { service.e.remove(completion) } }
    override fun onError(error: Throwable) { (secondary as yb.f_2).onError(error) }
    override fun onSuccess(value: Any?) { (secondary as yb.f_2).onSuccess(value) }
    fun getHdrModeVod(): Int = (primary as SharedPreferences).getInt("hdr_mode_vod", 0)
    fun setAudioPassthroughEnabled(enabled: Boolean) { androidx.media3.transformer.i_2.r(primary as SharedPreferences, "audio_passthrough_enabled", enabled) }
    /**
     * Defaults to 1 when never set. The HDR mode defaults to 0 and auto resolution to true.
     */
    fun getAutoFramerateMode(): Int = (primary as SharedPreferences).getInt("auto_framerate_mode", 1)
    fun setAutoFramerateMode(mode: Int) { (primary as SharedPreferences).edit().putInt("auto_framerate_mode", mode).apply() }
    fun isAutoResolutionEnabled(): Boolean = (primary as SharedPreferences).getBoolean("auto_resolution_enabled", true)
    override fun o(mode: m.b_2?, menu: n.k_2?): Boolean { val group = (secondary as i.z_2).D; v0.f0_2.c(group); return (primary as m.a_2).o(mode, menu) }
    override fun get(): Any { val context = (primary as q5.g_2).a as Context; val client = (secondary as i1_2).get(); return q6.e_2(context, client as q6.d_2) }
    /**
     * Only kind 28 has its own text; other kinds use the default.
     */
    override fun toString(): String = when (kind) { 28 -> "Request{url=" + (primary as tb.a_2?) + "}"; else -> super.toString() }
}
