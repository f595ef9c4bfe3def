/*
 * Downloads remote content in two ways: openStream connects through openConnection and then
 * decodes with maybeGunzip, while fetchBody runs an OkHttp request on a client derived from the
 * shared HTTP_CLIENT. openConnection follows redirects itself for most URLs but leaves them to the
 * platform for URLs mentioning xmltv. unwrapGzipLayers works on any stream, detecting nested gzip
 * layers from the data rather than from headers.
 */
package app.iptv.util

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

object NetworkUtils {

    private val PROTOCOLS: List<Protocol> =
        Collections.unmodifiableList(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))

    val HTTP_CLIENT: OkHttpClient = OkHttpClient.Builder()
        .protocols(PROTOCOLS)
        .retryOnConnectionFailure(true)
        .build()

    @JvmStatic
    fun maybeGunzip(connection: URLConnection, stream: InputStream): InputStream {
        // Decoding is chosen only from the Content-Encoding header, matched case-insensitively as
        // a substring, so "x-gzip" also decodes; a missing header or a non-HTTP connection passes
        // the stream through unchanged.
        return when (connection) {
            is HttpURLConnection -> {
                val encoding = connection.contentEncoding ?: ""
                if (encoding.lowercase().contains("gzip")) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }
            }
            else -> stream
        }
    }

    /**
     * Opens a stream for the given URL with basic HTTP settings.
     * - Handles optional gzip decoding (the caller can disable it via preferGzip).
     * - Follows redirects for a bounded number of hops.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openStream(
        urlString: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        preferGzip: Boolean
    ): InputStream {
        val connection = openConnection(URL(urlString), connectTimeoutMs, readTimeoutMs, preferGzip)
        return maybeGunzip(connection, connection.getInputStream())
    }

    /** Ouvre une requête OkHttp et renvoie un flux géré par ResponseBodyStream. */
    @Throws(IOException::class)
    @JvmStatic
    fun fetchBody(url: String): ResponseBodyStream {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
            .header("Accept-Encoding", "gzip")
            .build()

        val client = HTTP_CLIENT.newBuilder()
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .build()

        // execute blocks until the response headers arrive, so callers must run this off the main
        // thread.
        val resp = client.newCall(req).execute()
        if (!resp.isSuccessful) {
            val code = resp.code
            resp.close()
            throw IOException("HTTP $code while fetching $url")
        }

        val body = resp.body ?: run {
            resp.close()
            throw IOException("Empty body for $url")
        }

        // The response is not closed here; its body stays readable through the returned wrapper,
        // whose user must release it.
        return ResponseBodyStream(body)
    }


    @JvmStatic
    fun openConnection(
        initialUrl: URL,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        preferGzip: Boolean
    ): URLConnection {
        val path = initialUrl.path ?: ""
        val query = initialUrl.query ?: ""

        // A URL whose path or query contains xmltv in any case skips the manual loop: the platform
        // follows redirects and no status code is checked before returning.
        val isXmltvFallback =
            path.lowercase().contains("xmltv") || query.lowercase().contains("xmltv")
        if (isXmltvFallback) {
            val connection = initialUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
            connection.setRequestProperty("Accept-Encoding", if (preferGzip) "gzip" else "identity")
            connection.instanceFollowRedirects = true
            connection.connect()
            return connection
        }

        val maxRedirects = 5
        var url = initialUrl
        // Allows the first request plus up to five redirects, six attempts in all; if the sixth
        // still redirects, the loop ends and the exception below is thrown.
        repeat(maxRedirects + 1) {
            val connection = url.openConnection()
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
            connection.setRequestProperty("Accept-Encoding", if (preferGzip) "gzip" else "identity")

            if (connection !is HttpURLConnection) {
                return connection
            }

            // With automatic redirects off, each 3xx comes back here so its Location can be read;
            // responseCode is what actually sends the request.
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            when (code) {
                in 300..399 -> {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (location.isNullOrBlank()) {
                        throw IOException("Redirect without Location header when fetching $url")
                    }
                    // Location is resolved against the current URL, so a relative value like
                    // /guide.xml keeps the current scheme and host.
                    url = URL(url, location)
                    return@repeat
                }

                in 400..Int.MAX_VALUE -> {
                    // The error body is closed and the connection dropped before throwing; a
                    // failure while closing is ignored so the HTTP status stays the reported
                    // error.
                    try {
                        connection.errorStream?.close()
                    } catch (_: IOException) {
                    }
                    connection.disconnect()
                    throw IOException("HTTP $code while fetching $url")
                }
                else -> {
                    return connection
                }
            }
        }
        throw IOException("Too many redirects while fetching $initialUrl")
    }

    /**
     * Déballe automatiquement les couches GZIP.
     * Détection via magic bytes 1F 8B.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun unwrapGzipLayers(input: InputStream?, tag: String): PushbackInputStream? {
        if (input == null) return null

        var current: InputStream = input
        var unwrapped = 0
        // Each layer sits behind a two-byte pushback buffer so the first bytes can be peeked and
        // then put back for the decoder or caller.
        var pbis = PushbackInputStream(current, 2)

        while (true) {
            val header = ByteArray(2)
            val n = pbis.read(header)
            if (n > 0) {
                pbis.unread(header, 0, n)
            }

            // A short read, such as an empty or one-byte stream, ends detection and the data is
            // returned unchanged.
            if (n != 2) break

            // Bytes are combined little-endian: 1F followed by 8B gives 0x8B1F.
            val magic = (header[0].toInt() and 0xFF) or ((header[1].toInt() and 0xFF) shl 8)
            if (magic != 0x8B1F) break

            // Counting before the check accepts five nested layers and throws on a sixth.
            unwrapped++
            if (unwrapped > 5) throw IOException("Too many GZIP layers detected (>5)")

            Log.d(tag, "Flux GZIP détecté (couche $unwrapped), décompression...")

            // The decoded stream becomes the next layer, so the following pass checks whether the
            // decompressed data is itself gzip.
            current = GZIPInputStream(pbis)
            pbis = PushbackInputStream(current, 2)
        }

        if (unwrapped > 0) {
            Log.d(tag, "Flux décompressé ($unwrapped couche(s) GZIP)")
        }

        return pbis
    }
}
