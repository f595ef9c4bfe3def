// Parked part of app.ui.TypedDelegate: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of TypedDelegate when its target compiles.
import accessibility.ViewCommand
import android.os.Handler
import android.os.Looper
import androidx.leanback.app.ContextHolder
import androidx.leanback.widget.PositionListener
import androidx.media3.transformer.IteratorChecks
import androidx.media3.ui.PlayerView
import com.google.firebase.perf.FirebasePerformance_Factory
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import config.FlagProvider
import crypto.EngineSource
import crypto.ProviderPolicy
import image.ByteReader
import image.EndOfFileException
import inject.InstanceProvider
import metrics.Counter
import sync.SyncResultListener
import text.EditTextWatcher
import text.ReadyCheck
import widget.SelectionListener
import widget.StateListener

// in: override fun onAccessGranted() {
            13 -> {
                Log.d("ChannelFavManager", "Accès aux favoris accordé - affichage du panneau")
                val manager = delegate as ChannelFavManager
                val activity: VideoPlayerActivity_TV = manager.host.activity
                if (activity.channelListVisible) {
                    activity.hideChannelList()
                }
                if (activity.epgVisible) {
                    activity.hideEpg()
                }
                if (activity.categoriesVisible) {
                    activity.hideCategories()
                }
                if (activity.infoVisible) {
                    activity.hideInfo()
                }
                val playerView: PlayerView? = manager.host.activity.playerView
                if (playerView != null) {
                    playerView.hideController()
                    playerView.useController = false
                }
                // The instant display runs only when favorites were preloaded and the adapter
                // holds at least one channel. Otherwise it falls through to loadFavorites(-1).
                if (manager.favoritesPreloaded) {
                    val adapter = manager.favoritesAdapter
                    if (adapter != null && !adapter.currentList.isEmpty()) {
                        Log.d("ChannelFavManager", "[PERF] Affichage immédiat des favoris préchargés")
                        val loadingView = manager.loadingView
                        if (loadingView != null) {
                            loadingView.visibility = View.GONE
                        }
                        val emptyView = manager.emptyView
                        if (emptyView != null) {
                            emptyView.visibility = View.GONE
                        }
                        manager.favoritesList.visibility = View.VISIBLE
                        manager.panelView.startAnimation(manager.slideInAnimation)
                        val channels = ChannelFavManager.copyChannels(manager.favoritesAdapter.currentList)
                        manager.executor.execute(FavoriteChannelTask(manager, channels, 2))
                        // Focus is requested 120 ms after the slide-in starts. The delegate is
                        // read again when the callback runs.
                        Handler(Looper.getMainLooper()).postDelayed({
                            (delegate as ChannelFavManager).favoritesList.requestFocus()
                        }, 120L)
                        manager.executor.execute(ChannelSyncTask(manager, 6))
                        // Returning here skips the first-load path below.
                        return
                    }
                }
                Log.d("ChannelFavManager", "[PERF] Premier chargement des favoris")
                manager.loadFavorites(-1)
                manager.panelView.startAnimation(manager.slideInAnimation)
            }

// in: class body of TypedDelegate
    BrowseFrameLayout.OnFocusSearchListener, PositionListener, ObjectConstructor<Any>, ByteReader, ViewCommand,
    ReadyCheck, PremiumGateListener, OnApplyWindowInsetsListener, StateListener, MenuBuilder.Callback,
    ProviderPolicy, Counter, InstanceProvider, SelectionListener, SyncResultListener {

// in: class body of TypedDelegate
    /**
     * This constructor leaves delegate null. The marker value is not read.
     */
    constructor(marker: Char, kind: Int) {
        this.kind = kind
    }

    // Pool of reusable preload targets
    constructor(capacity: Int) {
        // The pool is filled with capacity targets up front. A capacity of 0 gives an empty queue.
        this.kind = 8
        val queue = ArrayDeque<ListPreloader.PreloadTarget>(capacity)
        delegate = queue
        for (i in 0 until capacity) {
            queue.offer(ListPreloader.PreloadTarget())
        }
    }

    /**
     * Kind 26 gets a counter, and any other kind gets a connection pool. The byte value is not
     * read.
     */
    constructor(kind: Int, n: Byte) {
        this.kind = kind
        if (kind == 26) {
            delegate = AtomicLong()
        } else {
            delegate = RealConnectionPool(TaskRunner.INSTANCE, TimeUnit.MINUTES)
        }
    }

    constructor(activity: Context) {
        this.kind = 0
        this.delegate = activity.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE)
    }

    constructor(editText: EditText) {
        this.kind = 29
        this.delegate = EditTextWatcher(editText)
    }

    constructor(loader: ClassLoader) : this(loader, 17)


// in: class body of TypedDelegate
    /**
     * The byte order is set on the caller's buffer itself, so it affects every other reader of
     * that buffer.
     */
    constructor(buffer: ByteBuffer) {
        this.kind = 10
        this.delegate = buffer
        buffer.order(ByteOrder.BIG_ENDIAN)
    }


// in: class body of TypedDelegate
    /**
     * Providers are tried in this fixed order, and any not installed are skipped. The first
     * provider that yields an instance wins. If none is installed, the exception carries no cause.
     * Otherwise the cause is the failure from the first provider tried.
     */
    @Throws(GeneralSecurityException::class)
    override fun createWithProvider(param: String): Any? {
        val names: Array<String> = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        val resolved: MutableList<Provider> = ArrayList()

        for (n in 0 until 3) {
            val provider: Provider? = Security.getProvider(names[n])
            if (provider != null) {
                resolved.add(provider)
            }
        }
        var firstNe: Exception? = null
        for (p2 in resolved) {
            try {
                return (delegate as EngineSource).getInstance(param, p2)
            } catch (ne: Exception) {
                if (firstNe == null) {
                    firstNe = ne
                }
            }
        }
        throw GeneralSecurityException("No good Provider found.", firstNe)
    }

    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        // The delegate must be a ParameterizedType whose argument is a Class. For example,
        // EnumSet<Color> gives an empty EnumSet of Color, while a raw EnumSet or a wildcard
        // argument throws JsonIOException.
        val type1 = delegate as Type
        if (type1 !is ParameterizedType) {
            throw JsonIOException("Invalid EnumSet type: $type1")
        }
        val elementType = type1.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonIOException("Invalid EnumSet type: $type1")
        }
        return EnumSet.noneOf(elementType as Class<Nothing>)
    }

    override fun getContext(): Any? {
        return delegate as Context?
    }

    @Throws(EndOfFileException::class)
    override fun readUnsignedByte(): Short {
        val b = delegate as ByteBuffer

        if (b.remaining() < 1) throw EndOfFileException()
        val readedByte = b.get()
        val v: Int = readedByte.toInt()

        return (v and 0xFF).toShort()
    }

    @Throws(EndOfFileException::class)
    override fun readUnsignedShort(): Int {
        val readByte1 = readUnsignedByte()
        val v1: Int = readByte1.toInt()
        val readByte2 = readUnsignedByte()
        val v2: Int = readByte2.toInt()

        return (v1 shl 8) or v2
    }

    override fun skip(n: Long): Long {
        val b = (delegate as ByteBuffer)
        // The skip is clamped to the bytes remaining, so the position never passes the limit.
        val skipped = minOf(b.remaining().toLong(), n).toInt()
        b.position(b.position() + skipped)

        return skipped.toLong()
    }

    /**
     * Here dst is a byte count. Bytes are written from index 0 of the array. The result is -1 when
     * the buffer is empty or dst is 0.
     */
    override fun read(dst: Int, bytes: ByteArray): Int {
        val b = (delegate as ByteBuffer)
        val r = minOf(dst, b.remaining())
        if (r == 0) return -1

        b.get(bytes, 0, r)

        return r
    }

    override fun onStateChanged(state: Int) {
    }

    override fun onPositionChanged(position: Int) {
    }

    override fun onInterceptKeyEvent(event: KeyEvent): Boolean {
        val pb: PlaybackSupportFragment = delegate as PlaybackSupportFragment

        return pb.onInterceptInputEvent(event)
    }

    /**
     * Focus moves up from the rows to a focusable title, and down from a focused title to the
     * rows. In every other case the default target is kept.
     */
    override fun onFocusSearch(focused: View?, direction: Int): View? {
        val df = delegate as DetailsSupportFragment

        val v: VerticalGridView? = df.rowsSupportFragment.verticalGridView

        if (v != null && v.hasFocus()) {
            if (direction == View.FOCUS_UP) {
                val titleView = df.titleView
                if (titleView != null && titleView.hasFocusable()) {
                    return df.titleView
                }
            }
        } else {
            val titleView = df.titleView
            if (titleView != null && titleView.hasFocus() && direction == View.FOCUS_DOWN) {
                val rowsGrid: VerticalGridView? = df.rowsSupportFragment.verticalGridView
                if (rowsGrid != null) {
                    return rowsGrid
                }
            }
        }
        return focused
    }

    override fun onSyncFinished(message: String, success: Boolean) {
        Log.i("UpdateEngine", "[M3U] Contenu synchronisé: success=$success, message=$message")
    }

    override fun get(): Any? {
        val get2 = (delegate as FirebasePerformance_Factory?)!!.get()

        return get2
    }

    /**
     * The previous edge-to-edge callback is removed before a new one is added, so repeated inset
     * dispatches leave one registered. The insets are returned unconsumed.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val dialog = delegate as BottomSheetDialog
        val previous = dialog.edgeToEdgeCallback
        if (previous != null) {
            dialog.behavior.removeBottomSheetCallback(previous)
        }

        val callback = BottomSheetDialog.EdgeToEdgeCallback(dialog.bottomSheet, windowInsets)
        dialog.edgeToEdgeCallback = callback
        callback.setWindow(dialog.window)

        val bsb: BottomSheetBehavior<FrameLayout> = dialog.behavior
        bsb.addBottomSheetCallback(dialog.edgeToEdgeCallback)

        return windowInsets
    }

    /**
     * The flag value must be a Boolean, or the cast fails.
     */
    override fun isReady(): Boolean {
        val p = delegate as FlagProvider
        return p.get() as Boolean
    }

    /**
     * When the view can be dismissed, it is shifted a full width toward the dismiss side and made
     * transparent before the listener is told. The result is false when nothing is dismissed.
     */
    override fun perform(view: View): Boolean {
        val d = delegate as SwipeDismissBehavior<*>

        if (d.canSwipeDismissView(view)) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction: Int = d.swipeDirection
            // Dismiss towards the start edge when swiping from start to end in RTL, or from end to start in LTR
            val dismissToLeft = direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl ||
                direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl
            view.offsetLeftAndRight(if (dismissToLeft) -view.width else view.width)

            view.alpha = 0f
            val listener = d.listener
            if (listener != null) {
                listener.onDismiss(view)
            }
            return true
        }
        return false
    }

    override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
        return false
    }

    /**
     * An open overflow menu reports the panel closed. Otherwise the menu is reported open only if
     * preparing the panel succeeds.
     */
    override fun onMenuModeChange(menu: MenuBuilder) {
        val actionBar = delegate as ToolbarActionBar
        val overflowShowing = actionBar.mDecorToolbar.isOverflowMenuShowing
        val windowCallback = actionBar.mWindowCallback
        if (overflowShowing) {
            windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
        } else if (windowCallback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
        }
    }

    override fun onProgress(percent: Int, message: String) {
        Log.v("UpdateEngine", "[M3U] $message ($percent%)")
    }

    /**
     * A page loads only when paging is on, the source has more items and is not already loading.
     * The loading flag is set before subscribing so overlapping calls are ignored.
     */
    fun subscribeFilms(source: SourceKey?) {
        val d = delegate as FilmsActivity
        if (d.pagingEnabled && source != null && !source.loading && source.hasMore) {
            val sessionManager = SessionManager2.getInstance(d)
            val playlistId = sessionManager.getPlaylistId()
            val sourceId = sessionManager.getSourceId()
            // A missing playlist or source id (-1) marks the source as exhausted instead of
            // loading.
            if (playlistId != -1L && sourceId != -1L) {
                source.loading = true
                // The generation and category are captured now and passed to both handlers.
                val generation = d.loadGeneration.get()
                val categoryId = d.selectedCategoryId
                val categoryName = d.selectedCategoryName
                val task = ContentParseTask(d, source, source.startIndex, playlistId, sourceId)
                val single = Single.fromCallable(task).subscribeOn(Schedulers.io())
                val uiScheduler = AndroidSchedulers.mainThread()
                val onLoaded = ResultHandler(d, source, generation, categoryId, categoryName, 0)
                val onFailed = ResultHandler(d, source, generation, categoryId, categoryName, 1)
                val subscription = single.observeOn(uiScheduler).subscribe(onLoaded, onFailed)
                // The subscription is kept in the activity's disposables so it can be disposed
                // with them.
                d.disposables.add(subscription)
            } else {
                source.hasMore = false
            }
        }

// in: header supertypes of TypedDelegate
class TypedDelegate : ProgressListener, ContextHolder, BaseGridView.OnKeyInterceptListener,

// imports moved from the main part
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ToolbarActionBar
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.VerticalGridView
import app.data.SessionManager2
import com.bumptech.glide.ListPreloader
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import com.albevo.wave_iptv.FilmsActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.concurrent.TimeUnit

// in: class body of TypedDelegate
    }

    override fun increment() {
        (delegate as AtomicLong).getAndAdd(1L)
    }

    @Suppress("UNCHECKED_CAST")
    fun putValue(key: Any?, value: Any?) {
        var map = delegate as CompactHashMap<Any?, ImmutableCollection.Builder<Any?>>?
        if (map == null) {
            map = CompactHashMap.create()
            delegate = map
        }

        var builder: ImmutableCollection.Builder<Any?>? = map!![key]
        if (builder == null) {
            builder = ImmutableList.builderWithExpectedSize<Any?>(4)
            var target = delegate as CompactHashMap<Any?, ImmutableCollection.Builder<Any?>>?
            if (target == null) {
                target = CompactHashMap.create()
                delegate = target
            }
            target!!.put(key, builder)
        }
        builder!!.add(value)
    }

    companion object {
        @JvmField
        var instance: TypedDelegate? = null

        /**
         * The singleton is built once, under the lock, from the application context, so no
         * activity is held.
         */
        @Synchronized
        fun getInstance(activity: Context): TypedDelegate {
            if (instance == null) {
                instance = TypedDelegate(activity.applicationContext)
            }
            return instance!!
        }

        /**
         * An empty list returns normally. Otherwise the first unexpected element is reported.
         */
        fun throwIfNotEmpty(list: List<*>) {
            val iterator = list.iterator()
            if (iterator.hasNext()) {
                throw IteratorChecks.unexpectedElement(iterator)
            }
        }
    }

    /**
     * The stream is handed over once: the delegate is cleared, so a second call returns null.
     */
    fun takeStream(): InputStream? {
        val temp = delegate as InputStream?
        delegate = null
        return temp
    }


// imports moved from the main part
import android.content.Context
import com.google.common.collect.CompactHashMap
import com.google.common.collect.ImmutableCollection
import com.google.common.collect.ImmutableList
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong
