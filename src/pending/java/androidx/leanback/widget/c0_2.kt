/*
 * Packs several unrelated roles into one class whose five untyped slots change meaning with the
 * constructor that filled them. After the no-argument constructor, the setters and build() treat
 * the slots as a request made of a URL, a method, headers, a body and a tag map, and build()
 * snapshots them into a bd.b0_2. After the four-argument constructor, value lazily creates a
 * ViewModel from the stored producers and caches it in statementPool. With the five-argument
 * constructor, get() reads every slot's provider to build a u6.a_2, and send() packages an event
 * and hands it to an executor. Each method casts the slots directly, so calling a method meant for
 * another role ends in a cast exception.
 */
package androidx.leanback.widget

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.albevo.wave_iptv.AppDatabase

import app.ui.nc_2
import app.ui.vs

import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.reflect.KClass

/**
 * Shared implementation whose five slots are interpreted according to the constructor used (its
 * Room DAO parts now stand in com.albevo.wave_iptv.dao.*_Impl, its cloud sync coordinator part in
 * app.playlistsync.CloudPlaylistSync and its session part in app.cloudsync.DeviceAccessStatus):
 * a request builder, a lazily created view model,
 * an event transport and a scheduler provider.
 */
class c0_2 : Lazy<ViewModel>, m6.e_2, r6.b_2 {
    @JvmField var database: Any? = null
    @JvmField var insertAdapter: Any? = null
    @JvmField var updateAdapter: Any? = null
    @JvmField var deleteAdapter: Any? = null
    @JvmField var statementPool: Any? = null

    constructor() {
        // build() copies this insertion-ordered tag map into each request it produces.
        statementPool = LinkedHashMap<Class<*>, Any>()
        // A new request defaults to GET with no body, and setMethod() replaces the method and body
        // together.
        insertAdapter = "GET"
        updateAdapter = bd.r_2(0)
    }

    constructor(i: Int)

    /**
     * Nothing is invoked here, and statementPool stays null, so isInitialized() reports false
     * until value is first read.
     */
    constructor(viewModelClass: KClass<*>, storeProducer: Function0<*>, factoryProducer: Function0<*>, extrasProducer: Function0<*>) {
        database = viewModelClass
        insertAdapter = storeProducer
        updateAdapter = factoryProducer
        deleteAdapter = extrasProducer
    }

    constructor(database: Any?, insertAdapter: Any?, updateAdapter: Any?, deleteAdapter: Any?, statementPool: Any?) {
        this.database = database
        this.insertAdapter = insertAdapter
        this.updateAdapter = updateAdapter
        this.deleteAdapter = deleteAdapter
        this.statementPool = statementPool
    }

    fun addHeader(name: String, value: String) {
        val headers = updateAdapter as bd.r_2
        // No removal comes before the insertion, unlike setHeader, so values already stored under
        // the same name are left in place.
        d3.a_2.e(name)
        d3.a_2.f(value, name)
        headers.c(name, value)
    }

    fun build(): bd.b0_2 {
        val url = database as bd.u_2?
        if (url == null) {
            // A URL must have been set through setUrl or setJavaUrl first.
            throw IllegalStateException("url == null")
        }
        val method = insertAdapter as String
        val headers = (updateAdapter as bd.r_2).d()
        val body = deleteAdapter as bd.c0_2?
        val emptyBytes: ByteArray = cd.c_2.a
        @Suppress("UNCHECKED_CAST")
        val tags = statementPool as Map<Class<*>, Any>
        val map: Map<Class<*>, Any>
        if (tags.isEmpty()) {
            map = emptyMap()
        } else {
            // The tags are copied and then wrapped, so later changes to the builder's map do not
            // reach a request that was already built.
            map = Collections.unmodifiableMap(LinkedHashMap(tags))
        }
        return bd.b0_2(url, method, headers, body, map)
    }

    fun setHeader(name: String, value: String) {
        val headers = updateAdapter as bd.r_2
        d3.a_2.e(name)
        d3.a_2.f(value, name)
        // This is the same call removeHeader makes, and it runs before c so the new value replaces
        // earlier ones instead of joining them.
        headers.e(name)
        headers.c(name, value)
    }

    fun setMethod(method: String, body: bd.c0_2?) {
        if (method.length <= 0) {
            throw IllegalArgumentException("method.isEmpty() == true")
        }
        // Without a body, five methods are rejected: setMethod("PUT", null) throws, while
        // setMethod("GET", null) is accepted.
        if (body == null) {
            if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH"
                || method == "REPORT") {
                val message = androidx.media3.transformer.i_2.m("method ", method, " must have a request body.")
                throw IllegalArgumentException(message.toString())
            }
        } else if (!q9.c0_2.q(method)) {
            val message = androidx.media3.transformer.i_2.m("method ", method, " must not have a request body.")
            throw IllegalArgumentException(message.toString())
        }
        // Both values are stored only after the checks pass, so a rejected call leaves the
        // previous method and body unchanged.
        insertAdapter = method
        deleteAdapter = body
    }

    override fun get(): Any {
        // Each slot is asked for its object once, in this order, and every call constructs a new
        // u6.a_2 from the results. The third slot is read through pb.r_2 instead of oc.a_2.
        val executor = (database as oc.a_2).get() as Executor
        val backendRegistry = (insertAdapter as oc.a_2).get() as q6.e_2
        val workScheduler = (updateAdapter as pb.r_2).get() as v6.c_2
        val eventStore = (deleteAdapter as oc.a_2).get() as w6.d_2
        val guard = (statementPool as oc.a_2).get() as x6.c_2
        return u6.a_2(executor, backendRegistry, workScheduler, eventStore, guard)
    }

    fun removeHeader(name: String) {
        (updateAdapter as bd.r_2).e(name)
    }

    fun send(event: m6.a_2) {
        val callback = com.google.firebase.perf.transport.a_2(20)
        val transportContext = database as p6.j
        val transportName = insertAdapter as String?
        if (transportName == null) {
            // A missing transport name stops send() before any event is built.
            throw NullPointerException("Null transportName")
        }
        val transformer = deleteAdapter as m6.d_2
        val encoding = updateAdapter as m6.b_2
        val runtime = statementPool as p6.q_2
        // The scheduled context takes the event's own priority.
        val priority = event.b
        val contextBuilder: vs = p6.j.a()
        // The scheduled context keeps the stored context's a and b values and replaces only the
        // priority.
        contextBuilder.d0(transportContext.a)
        contextBuilder.d = priority
        contextBuilder.c = transportContext.b
        val scheduledContext: p6.j = contextBuilder.H()
        val eventBuilder = k2(0)
        eventBuilder.f = HashMap()
        eventBuilder.d = runtime.a.e()
        eventBuilder.e = runtime.b.e()
        eventBuilder.a = transportName
        // The payload is the transformer's output for event.a, cast to ByteArray and paired with
        // the stored encoding.
        eventBuilder.c = p6.l_2(encoding, transformer.apply_2(event.a) as ByteArray)
        eventBuilder.b = null
        val internalEvent: p6.i_2 = eventBuilder.e()
        val scheduler = runtime.c as u6.a_2
        val task = nc_2(scheduler, scheduledContext, callback, internalEvent)
        // send() only hands the task to scheduler.b, and the work happens whenever that executor
        // runs it.
        scheduler.b.execute(task)
    }

    fun setUrl(url: String) {
        var target = url
        if (target.startsWith("ws:", ignoreCase = true)) {
            val rest = target.substring(3)
            target = "http:" + rest
        } else if (target.startsWith("wss:", ignoreCase = true)) {
            val rest = target.substring(4)
            target = "https:" + rest
        }
        val builder = bd.t_2()
        builder.d(null, target)
        val parsed = builder.a()
        // database changes only after builder.a() returns, so a failed parse leaves the earlier
        // URL in place.
        database = parsed
    }

    fun setJavaUrl(url: URL) {
        // Unlike setUrl, this applies no scheme rewriting, and the URL text is parsed as it is.
        val text = url.toString()
        val builder = bd.t_2()
        builder.d(null, text)
        val parsed = builder.a()
        database = parsed
    }

    override val value: ViewModel
        get() {
            // statementPool doubles as the cache, where null means the view model has not been
            // created yet.
            var viewModel = statementPool as ViewModel?
            if (viewModel == null) {
                // The producers run only on the first read, in the order factory, store, extras,
                // and the stored result is returned by every later read.
                val factory = (updateAdapter as Function0<*>).invoke() as ViewModelProvider.Factory
                val store = (insertAdapter as Function0<*>).invoke() as ViewModelStore
                viewModel = vs(store, factory, (deleteAdapter as Function0<*>).invoke() as c2.c_2)
                    .L((database as KClass<*>).java)
                statementPool = viewModel
            }
            return viewModel
        }

    override fun isInitialized(): Boolean {
        // This is also true when the five-argument constructor was given a non-null statementPool.
        return statementPool != null
    }
}
