/*
 * Turns string content into a byte array paired with its media type and byte length. create
 * encodes with the charset the media type declares, or with UTF-8 otherwise, and adds
 * charset=utf-8 to a type that declared none.
 */
package app.net

import util.Checks

class RequestBody(
    val contentType: MediaType?,
    val contentLength: Int,
    val content: ByteArray
) {
    companion object {
        @JvmStatic
        fun create(
            contentType: MediaType?,
            content: String
        ): RequestBody {
            var type = contentType
            var charset = Charsets.UTF_8
            // A null media type stays null, and the content is encoded as UTF-8.
            if (type != null) {
                val declaredCharset = type.charset(null)
                if (declaredCharset == null) {
                    charset = Charsets.UTF_8
                    // No charset declared: default to UTF-8 and say so in the media type
                    type = MediaTypeParser.parse("$type; charset=utf-8")
                } else {
                    charset = declaredCharset
                }
            }
            val bytes = content.toByteArray(charset)
            val length = bytes.size
            Checks.checkBounds(bytes.size, 0, length)
            return RequestBody(type, length, bytes)
        }
    }
}
