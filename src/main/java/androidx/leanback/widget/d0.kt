/*
 * Answers DiffUtil's size, identity and content questions for one pair of old and new lists, with
 * d choosing the branch and so how e and f are cast. DiffUtil makes the calls, and any kind other
 * than 1 or 3 throws IllegalArgumentException on first use.
 */
package androidx.leanback.widget

import androidx.recyclerview.widget.DiffUtil
import com.albevo.wave_iptv.entity.GroupEntity
import viewmodel.PlaylistItem
import java.util.Objects

/**
 * Which of e and f holds the old or new data, and its type, depends on d; a value that doesn't fit
 * the kind fails with ClassCastException at the first cast. Kind 1 diffs groups, kind 3 the
 * playlist management rows (the other kinds wait in d0.2.kt).
 */
class d0 : DiffUtil.Callback {

  /**
   * Set once, so e and f must already hold the types that this kind's branch casts to.
   */
  @JvmField
  val d: Int

  @JvmField
  val e: Any?

  @JvmField
  val f: Any?

  constructor(
    kind: Int,
    oldItems: Any?,
    newItems: List<*>?,
  ) {
    this.d = kind
    this.e = oldItems
    this.f = newItems
  }

  constructor(
    oldItems: ArrayList<*>?,
    newItems: ArrayList<*>?,
  ) {
    d = 1
    // A null old list becomes an empty list, so every new row counts as inserted.
    this.e = oldItems ?: ArrayList<Any?>()
    this.f = newItems
  }

  override fun getOldListSize(): Int = when (d) {
    1 -> {
      (e as List<*>).size
    }

    3 -> {
      (e as ArrayList<*>).size
    }

    else -> throw IllegalArgumentException("d0 kind $d")
  }

  override fun getNewListSize(): Int = when (d) {
    1 -> {
      (f as List<*>).size
    }

    3 -> {
      (f as List<*>).size
    }

    else -> throw IllegalArgumentException("d0 kind $d")
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (d) {
    1 -> {
      // A null on either side makes the pair differ. Example: order 2, customName null and
      // originalName "News" against order 2 and customName "News" shows the same name on both
      // sides, so the contents match.
      val oldItem = (e as List<*>)[oldItemPosition] as GroupEntity?
      val newItem = (f as List<*>)[newItemPosition] as GroupEntity?

      oldItem != null && newItem != null &&
          oldItem.order == newItem.order &&
          java.util.Objects.equals(
            oldItem.customName ?: oldItem.originalName,
            newItem.customName ?: newItem.originalName,
          )
    }

    3 -> {
      val oldItem = (e as ArrayList<*>)[oldItemPosition] as PlaylistItem
      val newItem = (f as List<*>)[newItemPosition] as PlaylistItem

      // A change in any listed field, even isSelected alone, counts as a content change.
      oldItem.playlist.name == newItem.playlist.name &&
          Objects.equals(oldItem.user?.name, newItem.user?.name) &&
          Objects.equals(oldItem.playlist.serverUrl, newItem.playlist.serverUrl) &&
          Objects.equals(oldItem.playlist.username, newItem.playlist.username) &&
          oldItem.isIdType == newItem.isIdType &&
          Objects.equals(oldItem.expirationText, newItem.expirationText) &&
          oldItem.isSelected == newItem.isSelected
    }

    else -> throw IllegalArgumentException("d0 kind $d")
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (d) {
    1 -> {
      // Matched by id alone, so a renamed or reordered group stays the same item.
      val oldItem = (e as List<*>)[oldItemPosition] as GroupEntity?
      val newItem = (f as List<*>)[newItemPosition] as GroupEntity?

      oldItem != null && newItem != null && oldItem.id == newItem.id
    }

    3 -> {
      val oldItem = (e as ArrayList<*>)[oldItemPosition] as PlaylistItem
      val newItem = (f as List<*>)[newItemPosition] as PlaylistItem

      // Matched by playlistId alone, so edits to other fields show up as content changes.
      oldItem.playlist.playlistId == newItem.playlist.playlistId
    }

    else -> throw IllegalArgumentException("d0 kind $d")
  }
}
