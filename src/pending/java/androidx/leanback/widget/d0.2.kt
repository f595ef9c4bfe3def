// Parked part of androidx.leanback.widget.d0: the whole first-commit class, verbatim. Kinds 1 and 3 (group and
// playlist diffs) are in d0.kt under DiffUtil.Callback's names; kind 0 (Leanback's own ArrayObjectAdapter diff),
// 2 and 4 (timezone and category lists) wait here for their screens.
package androidx.leanback.widget

import androidx.recyclerview.widget.d_2
import androidx.recyclerview.widget.v0_2
import app.iptv.util.HeaderItem
import app.iptv.util.OptionItem
import app.iptv.util.TimezoneListItem
import app.ui.MultiViewAdapter
import category.CategoryItem
import java.util.Objects

/**
 * l and k give the old and new sizes, a compares contents and c compares identity. Kinds 1 and 3
 * use the same bodies as in d0.kt, and any kind not listed takes the else branch instead of
 * throwing.
 */
class d0 : d_2 {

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
    this.e = oldItems ?: ArrayList<Any?>()
    this.f = newItems
  }

  /**
   * Takes the new side first and the kind last. f is typed only by this parameter, so for kind 0
   * it must also be an h0_2, or the first cast throws ClassCastException.
   */
  constructor(
    newItems: v0_2?,
    oldItems: ArrayList<*>?,
    kind: Int,
  ) {
    this.d = kind
    this.f = newItems
    this.e = oldItems
  }

  /**
   * Old-side size: for kind 2 the old rows are in f's adapter items, and for kind 4 and any other
   * unlisted kind they are in e's.
   */
  override fun l(): Int = when (d) {
    0 -> {
      (e as ArrayList<*>).size
    }

    1 -> {
      (e as List<*>).size
    }

    2 -> {
      (f as MultiViewAdapter).items.size
    }

    3 -> {
      (e as ArrayList<*>).size
    }

    else -> {
      (e as MultiViewAdapter).items.size
    }
  }

  /**
   * New-side size mirrors l: kind 0 reads the list field f of the h0_2 held in f, and kind 2 reads
   * e.
   */
  override fun k(): Int = when (d) {
    0 -> {
      (f as h0_2).f.size
    }

    1 -> {
      (f as List<*>).size
    }

    2 -> {
      (e as ArrayList<*>).size
    }

    3 -> {
      (f as List<*>).size
    }

    else -> {
      (f as List<*>).size
    }
  }

  /**
   * Kind 0 returns true only when both items are null. The cast of f to h0_2 runs first, so a
   * wrong holder type fails before any item is read.
   */
  override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean = when (d) {
    0 -> {
      val adapter = f as h0_2
      val oldItem = (e as ArrayList<*>)[oldItemPosition]
      val newItem = adapter.f[newItemPosition]

      // Only null items are accepted by this list's item callback.
      if (oldItem != null) throw ClassCastException()
      if (newItem != null) throw ClassCastException()
      true
    }

    1 -> {
      val oldItem = (e as List<*>)[oldItemPosition] as GroupEntity?
      val newItem = (f as List<*>)[newItemPosition] as GroupEntity?

      oldItem != null && newItem != null &&
          oldItem.order == newItem.order &&
          java.util.Objects.equals(
            oldItem.customName ?: oldItem.originalName,
            newItem.customName ?: newItem.originalName,
          )
    }

    // Kind 2 compares whole rows with equals, taking f's adapter row at the old position and e's
    // row at the new one.
    2 -> {
      (f as MultiViewAdapter).items[oldItemPosition] ==
          (e as ArrayList<*>)[newItemPosition]
    }

    3 -> {
      val oldItem = (e as ArrayList<*>)[oldItemPosition] as PlaylistItem
      val newItem = (f as List<*>)[newItemPosition] as PlaylistItem

      oldItem.playlist.name == newItem.playlist.name &&
          Objects.equals(oldItem.user?.name, newItem.user?.name) &&
          Objects.equals(oldItem.playlist.serverUrl, newItem.playlist.serverUrl) &&
          Objects.equals(oldItem.playlist.username, newItem.playlist.username) &&
          oldItem.isIdType == newItem.isIdType &&
          Objects.equals(oldItem.expirationText, newItem.expirationText) &&
          oldItem.isSelected == newItem.isSelected
    }

    else -> {
      (e as MultiViewAdapter).items[oldItemPosition] ==
          (f as List<*>)[newItemPosition]
    }
  }

  override fun c(oldItemPosition: Int, newItemPosition: Int): Boolean = when (d) {
    0 -> {
      val adapter = f as h0_2
      val oldItem = (e as java.util.ArrayList<*>)[oldItemPosition]
      val newItem = adapter.f[newItemPosition]

      // Only null items are accepted by this list's item callback.
      if (oldItem != null) throw ClassCastException()
      if (newItem != null) throw ClassCastException()
      true
    }

    1 -> {
      val oldItem = (e as List<*>)[oldItemPosition] as GroupEntity?
      val newItem = (f as List<*>)[newItemPosition] as GroupEntity?

      oldItem != null && newItem != null && oldItem.id == newItem.id
    }

    // Rows may be null, and a null on either side fails both is checks and gives false.
    2 -> {
      val oldItem = (f as MultiViewAdapter).items[oldItemPosition] as TimezoneListItem?
      val newItem = (e as java.util.ArrayList<*>)[newItemPosition] as TimezoneListItem?

      if (oldItem is OptionItem && newItem is OptionItem) {
        // Example: offsetMinutes 60 and isSystem false on both sides match, while 60 against 120
        // does not.
        oldItem.offsetMinutes == newItem.offsetMinutes &&
            oldItem.isSystem == newItem.isSystem
      } else if (oldItem is HeaderItem && newItem is HeaderItem) {
        // Header rows match by title, and a header never matches an option.
        oldItem.title == newItem.title
      } else {
        false
      }
    }

    3 -> {
      val oldItem = (e as ArrayList<*>)[oldItemPosition] as PlaylistItem
      val newItem = (f as List<*>)[newItemPosition] as PlaylistItem

      oldItem.playlist.playlistId == newItem.playlist.playlistId
    }

    else -> {
      // Reached by kind 4 and any other unlisted kind. Both sides must hold CategoryItem, or the
      // cast throws.
      val oldItem = (e as MultiViewAdapter).items[oldItemPosition] as CategoryItem
      val newItem = (f as List<*>)[newItemPosition] as CategoryItem

      // The same id with a different type counts as a different item, so both fields must agree.
      oldItem.id == newItem.id && oldItem.type == newItem.type
    }
  }

  /**
   * Kind 0 reads both items and then returns null, so an out-of-range position still throws. Other
   * kinds defer to the base class.
   */
  override fun i(oldItemPosition: Int, newItemPosition: Int): Any? = when (d) {
    0 -> {
      val adapter = f as h0_2
      (e as java.util.ArrayList<*>)[oldItemPosition]
      adapter.f[newItemPosition]
      null
    }

    else -> super.i(oldItemPosition, newItemPosition)
  }
}
