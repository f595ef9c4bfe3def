/*
 * Identifies a content item by its type string and numeric id.
 */
package app.customgroups

data class ContentKey(val type: String, val contentId: Long)
