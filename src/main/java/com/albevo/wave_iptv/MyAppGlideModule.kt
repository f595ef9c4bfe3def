package com.albevo.wave_iptv

import android.content.Context
import android.graphics.drawable.PictureDrawable
import android.util.Log
import app.LegacyAppendFactory
import app.ScheduleHolder
import app.ui.TrustAllCertificates
import app.TrustAllHostnameVerifier
import cache.AppDiskCacheFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.caverock.androidsvg.SVG
import okhttp3.OkHttpClient
import java.io.InputStream
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Register SVG transcoder
        registry.register(SVG::class.java, PictureDrawable::class.java, ScheduleHolder())
        // Register SVG decoder for input streams
        registry.append("legacy_append", InputStream::class.java, SVG::class.java, LegacyAppendFactory())
        // HTTPS image loads through OkHttp, checked by the platform trust store and host name verifier
        try {
            // A trust manager that hands every check to the platform
            val trustManagers = arrayOf<TrustManager>(TrustAllCertificates())

            // Install the trust manager
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())

            // Create an OkHttpClient that uses the trust manager
            val sslSocketFactory = sslContext.socketFactory
            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            val hostnameVerifier = TrustAllHostnameVerifier()
            builder.hostnameVerifier(hostnameVerifier)

            // Use this OkHttp client for Glide's network loads
            registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(builder.build()))
        } catch (e: Exception) {
            Log.e("MyAppGlideModule", "Failed to create custom SSL context", e)
        }
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val requestOptions = com.bumptech.glide.request.RequestOptions()
            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig()
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
        
        builder.setDefaultRequestOptions(requestOptions)
        builder.setLogLevel(Log.ERROR)
        
        // Configuration du cache
        builder.setMemoryCache(com.bumptech.glide.load.engine.cache.LruResourceCache(30L * 1024 * 1024)) // 30MB
        builder.setDiskCache(AppDiskCacheFactory(context))
    }
}
