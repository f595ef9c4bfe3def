/*
 * Holds an HTTP request's url, method, headers, optional body and class-keyed tags; toBuilder
 * copies them into a fresh builder and toString renders them as text.
 */
package app.net

import androidx.leanback.widget.c0_2

class Request(
    val url: HttpUrl,
    val method: String,
    val headers: Headers,
    val body: RequestBody?,
    val tags: Map<Class<*>, Any>
) {
    var cacheControl: CacheControl? = null

    fun header(name: String): String? = headers.get(name)

    fun toBuilder(): c0_2 {
        val builder = c0_2(0)
        builder.e = LinkedHashMap()
        builder.a_3 = url
        builder.b = method
        builder.d = body
        // Non-empty tags are copied into a new mutable map, so changes made through the builder
        // leave this request's tags alone.
        builder.e = if (tags.isEmpty()) LinkedHashMap() else tags.toMutableMap()
        builder.c = headers.newBuilder()
        return builder
    }

    override fun toString(): String = buildString {
        append("Request{method=")
        append(method)
        append(", url=")
        append(url)
        // Empty headers and tags are left out, giving for example Request{method=GET, url=...}.
        if (headers.size != 0) {
            append(", headers=[")
            var index = 0
            headers.forEach { (key, value) ->
                if (index > 0) append(", ")
                append(key)
                append(':')
                append(value)
                index++
            }
            append(']')
        }
        if (tags.isNotEmpty()) {
            append(", tags=")
            append(tags)
        }
        append('}')
    }
}
