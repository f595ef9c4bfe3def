// Parked part of app.callback2.DispatchHolder: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DispatchHolder when its target compiles.
import accessibility.ViewCommand
import actions.ActionCallback
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.h_2
import androidx.leanback.widget.g0_2
import androidx.leanback.widget.l_2
import androidx.leanback.widget.u1_2
import androidx.leanback.widget.w1_2
import cache.ContentCounts
import cancellation.ActionCancellation
import cancellation.Cancellation
import compat.AsyncHandlers
import defaults.DefaultActions
import delegate.ActivityDelegate
import events.EventCallback
import imageheader.EndOfStreamException
import imageheader.ProgressListener
import menu.CancelListener
import menu.MenuModel
import menu.MenuModelCallback
import netcache.CacheDirProvider
import observers.CompletionObserver
import options.ActivityConstants
import panels.PanelStateHandler
import tasks.TaskAction
import threads.NamedThreadFactory
import util.TextFieldUtils
import views.BackupResult

// in: private fun createTarget(kind: Int): Any = when (kind) {
            24 -> {
                val mainLooper = Looper.getMainLooper()
                // API 28+ has a public factory. Older versions reach the hidden async Handler
                // constructor by reflection and fall back to a plain Handler if it cannot be
                // called.
                if (Build.VERSION.SDK_INT >= 28) {
                    AsyncHandlers.createAsync(mainLooper)
                } else {
                    try {
                        val constructor = Handler::class.java.getDeclaredConstructor(
                            Looper::class.java, Handler.Callback::class.java, Boolean::class.java
                        )
                        val handler = constructor.newInstance(mainLooper, null, true) as Handler
                        handler
                    } catch (e: IllegalAccessException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: java.lang.reflect.InvocationTargetException) {
                        // An exception thrown inside the constructor is rethrown as-is; only a
                        // checked one is wrapped.
                        val cause = e.cause
                        if (cause is RuntimeException) throw cause
                        if (cause is Error) throw cause
                        throw RuntimeException(cause)
                    }
                }
            }

// in: private fun createTarget(kind: Int): Any = when (kind) {
            else -> ContentCounts(500L)

// in: class body of DispatchHolder
    constructor(kind: Int) : this(createTarget(kind), kind)

    /**
     * With no core threads and a SynchronousQueue, each task that finds no idle thread gets a new
     * one, and idle threads end after 60 seconds.
     */
    constructor(threadFactory: NamedThreadFactory) : this(
        ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory),
        9
    )

    constructor(produceNewData: Function1<*, *>) : this(produceNewData, 20)

    override fun build(): ActivityConstants {
        // A null target yields a fresh default instance.
        val b = target as ActivityConstants?
        return b ?: ActivityConstants()
    }

    companion object {
        private fun createTarget(kind: Int): Any = when (kind) {
            25 -> ArrayList<Any>()
        }


        @JvmStatic
        fun buildCacheFileName(url: String, extension: BackupRestoreResult, temp: Boolean): String {
            var suffix = extension.extension
            if (temp) {
                suffix = ".temp$suffix"
            }
            var name = url.replace(Regex("\\W+"), "")
            // The prefix "lottie_cache_" is 13 chars, so the result stays within 255 chars. With
            // the suffix ".temp.json" (10 chars), the stripped name may be up to 232 chars.
            val maxLength = 242 - suffix.length
            // A longer name becomes its 32-char MD5 hex. Only if MD5 is unavailable is it cut to
            // maxLength.
            if (name.length > maxLength) {
                try {
                    val messageDigest = MessageDigest.getInstance("MD5")
                    val digestAsBytes = messageDigest.digest(name.toByteArray())
                    val sb = StringBuilder()
                    for (i in digestAsBytes.indices) {
                        sb.append(String.format("%02x", digestAsBytes[i]))
                    }
                    name = sb.toString()
                } catch (e: NoSuchAlgorithmException) {
                    name = name.substring(0, maxLength)
                }
            }
            return "lottie_cache_$name$suffix"
        }
    }

    override fun minSampleCount(): Int {
        return (target as AutoFramerateController).minSamples
    }

    override fun maxSampleCount(): Int {
        return (target as AutoFramerateController).maxSamples
    }

    @Throws(IOException::class)
    override fun readUInt16(): Int {
        // Big-endian: the first byte read is the high one, e.g. 0x01 then 0x02 gives 258.
        return (readUInt8().toInt() shl 8) or readUInt8().toInt()
    }

    @Throws(IOException::class)
    override fun readUInt8(): Short {
        val read = (target as InputStream).read()
        // End of stream throws instead of returning -1, so callers never see a negative byte.
        if (read == -1) throw EndOfStreamException()
        return read.toShort()
    }

    @Throws(IOException::class)
    override fun skip(count: Long): Long {
        // A negative count skips nothing. The return value is the number of bytes actually
        // skipped, which is less than count only at the end of the stream.
        if (count < 0) return 0
        var remaining = count
        while (remaining > 0) {
            // skip() may return 0 before the end of the stream, so one byte is read to tell a
            // stall from EOF.
            val skipped = (target as InputStream).skip(remaining)
            if (skipped <= 0) {
                val single = (target).read()
                if (single == -1) {
                    break
                }
                remaining--
            } else {
                remaining -= skipped
            }
        }
        return count - remaining
    }

    @Throws(IOException::class)
    override fun read(length: Int, buffer: ByteArray): Int {
        var bytesRead = 0
        var result = 0
        // Loops because one read may return fewer bytes than asked.
        while (bytesRead < length && result != -1) {
            result = (target as InputStream).read(buffer, bytesRead, length - bytesRead)
            if (result == -1) {
                break
            }
            bytesRead += result
        }
        // EOF is an error only when nothing was read; a short read returns its count. A length of
        // 0 returns 0.
        if (bytesRead == 0 && result == -1) {
            throw EndOfStreamException()
        }
        return bytesRead
    }

    override fun perform(view: View): Boolean {
        val nextItem = (view as ViewPager2).currentItem + 1
        val viewPager = (target as t_2).e as ViewPager2
        if (viewPager.u) {
            viewPager.c(nextItem)
        }
        return true
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        (target as ActivityDelegate).closeActionMenu(menu)
    }

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        val callback = (target as ActivityDelegate).window.callback
        callback?.onMenuOpened(108, menu)
        return true
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val target = target as androidx.appcompat.widget.Toolbar
        // Menu providers are told about the change only while the overflow menu is not showing.
        if (target.a.w?.isOverflowMenuShowing() != true) {
            for (provider in target.J.menuProviders) {
                provider as androidx.fragment.app.v0_2
                provider.a.s(menu)
            }
        }
        target.R?.onMenuModeChange(menu)
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val menuCallback = (target as Toolbar).R
        return false
    }

    fun hideView(view: View) {
        // Only a view with a parent is hidden; the state change is reported either way.
        if (view.parent != null) {
            view.visibility = View.GONE
        }
        (target as PanelStateHandler).onStateChanged(0)
    }

    fun networkCacheDir(): File {
        val file = File((target as CacheDirProvider).context.cacheDir, "lottie_network_cache")
        // A plain file with the directory's name would make mkdirs fail, so it is removed first.
        if (file.isFile()) {
            file.delete()
        }
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    @Throws(IOException::class)
    fun writeTempCacheFile(url: String, stream: InputStream, extension: BackupRestoreResult): File {
        // Written under the temp name. The input stream is closed even when writing fails.
        val fileName = buildCacheFileName(url, extension, true)
        val file = File(networkCacheDir(), fileName)
        try {
            FileOutputStream(file).use { outputStream ->
                val bArr = ByteArray(1024)
                while (true) {
                    val read = stream.read(bArr)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(bArr, 0, read)
                }
                outputStream.flush()
            }
        } finally {
            stream.close()
        }
        return file
    }

    fun subscribe(observer: CompletionObserver) {
        val empty = DefaultActions.empty
        val cancellation: Cancellation = ActionCancellation(empty)
        // The cancellation is handed over before the task runs, so the observer can cancel during
        // it. Once cancelled, neither onError nor onComplete is called; an error goes to
        // reportError instead.
        observer.onSubscribe(cancellation)
        try {
            (target as TaskAction).run()
        } catch (th: Throwable) {
            h_2.I(th)
            if (!cancellation.isCancelled()) {
                observer.onError(th)
                return
            } else {
                TextFieldUtils.reportError(th)
                return
            }
        }
        if (!cancellation.isCancelled()) {
            observer.onComplete()
        }
    }

    /**
     * Stores "name=value"; a null name or value is written as "null".
     */
    @Suppress("UNCHECKED_CAST")
    fun addField(value: Any?, name: String?) {
        (target as ArrayList<Any?>).add(name + "=" + value)
    }


// in: class body of DispatchHolder
    override fun p(direction: Int, focused: View): View? {
        val b = target as BrowseSupportFragment
        val showingHeaders = b.O
        val titleView = b.c
        if (titleView != null && focused !== titleView && direction == 33) {
            return titleView
        }
        if (titleView != null && titleView.hasFocus() && direction == 130) {
            return if (b.O && b.N) b.G.b else b.F.view
        }
        val viewMap = BackupResult.viewMap
        val layoutDirection = focused.layoutDirection
        // Layout direction 1 is right-to-left, and start and end directions swap with it.
        val rtl = if (layoutDirection != 1) 0 else 1
        val startDirection = if (rtl != 0) 66 else 17
        val endDirection = if (rtl != 0) 17 else 66
        // While headers show, moving toward start keeps the focused view; b.E.c() runs only when
        // the header list is not scrolling.
        if (showingHeaders && direction == startDirection) {
            if (b.G.b.scrollState == 0) {
                b.E.c()
            }
            return focused
        }
        if (direction == endDirection) {
            if (b.G.b.scrollState == 0 && !b.E.c()) {
                val fragment = b.F
                if (fragment != null && fragment.view != null) {
                    return b.F.view
                }
                return focused
            }
            return focused
        }
        return if (!b.N || direction != 130) null else focused
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 25 prints the collected fields.
            25 -> (target as ArrayList<*>).toString()
            else -> super.toString()
        }
    }
}


// in: class body of DispatchHolder (header supertypes: l_2, g0_2, u1_2, w1_2, com.bumptech.glide.b_2, ProgressListener, ViewCommand, EventCallback, CancelListener, ActionCallback, MenuModelCallback, FramerateSampleLimits)
    override fun h() {
        (target as GuidedStepSupportFragment).c.javaClass
        throw NullPointerException()
    }


// imports moved from the main part
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.emoji2.text.t_2
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.viewpager2.widget.ViewPager2
import app.ui2.FramerateSampleLimits
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// in: override fun onAccessGranted() { when (kind) {
            11 -> {
                val epgFragment = b as EpgFragment
                epgFragment.showingFavorites = true // Indiquer qu'on affiche des favoris

                epgFragment.setEditMode(true)

                epgFragment.setSelectedId(-1L) // Réinitialiser la sélection

                epgFragment.categoryTitle = epgFragment.getString(R.string.favoris)
                epgFragment.categoryLoaded = false

                try {
                    val cacheKey = ChannelCache.cacheKey
                    ChannelCache.loadChannelsFromSource1(epgFragment.favoriteIds)
                } catch (e: Exception) {
                    android.util.Log.e("EpgFragment", "Favourite channels could not be loaded", e)
                    groupLoadErrorCoroutine(epgFragment)
                    return
                }

                // The timeline is reloaded only when the grid layout is active.
                if (epgFragment.layoutState().isGridActive()) {
                    epgFragment.loadTimeline()
                }

                if (epgFragment.viewMode == EpgViewMode.GRID) {
                    epgFragment.gridAdapter?.onContentChanged(emptyList(), emptyMap())
                }

                epgFragment.showChannels(epgFragment.channels, false)
                epgFragment.channelSelector?.select(-1L)
            }

// imports moved from the main part
import app.ui.ChannelCache
import app.ui.groupLoadErrorCoroutine
import app.ui.EpgViewMode
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
