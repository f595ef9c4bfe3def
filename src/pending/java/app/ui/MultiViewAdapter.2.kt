// Parked part of app.ui.MultiViewAdapter: the whole first-commit class, verbatim. Mode 2 (a profile's playlist
// choice) is in MultiViewAdapter.kt; the group visibility, timezone, custom group and group picker modes wait here.
package app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.cardview.widget.CardView
import app.common.KeyBuilder
import app.compat.ColorResources
import app.customgroups.AddClickListener
import app.customgroups.picker.GroupClickCallback
import app.customgroups.picker.GroupPickerHolder
import app.customgroups.preview.CategoryItem
import app.customgroups.preview.CustomGroupChannelHolder
import app.customgroups.preview.CustomGroupContentHolder
import app.iptv.util.ChannelHolder
import app.iptv.util.HeaderItem
import app.iptv.util.ItemClickCallback
import app.iptv.util.OptionItem
import app.iptv.util.TextHolder
import app.iptv.util.TimezoneListItem
import com.bumptech.glide.Glide
import com.google.android.material.datepicker.l_2
import com.albevo.wave_iptv.entity.GroupEntity
import java.util.Locale

/**
 * The viewType numbers map to list kinds as follows: 0 group visibility switches, 1 timezone
 * options, 2 playlist choice, 3 timezone list with headers, 4 custom group preview, and any other
 * value the group picker. Every override branches on that number and casts items, listener and
 * holder to what the mode binds.
 */
class MultiViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed per instance; the no-argument constructor sets 0, and the callback constructors set 3,
     * 5 and 4.
     */
    @JvmField
    val viewType: Int
    /**
     * The element class follows viewType: PlaybackSnapshot for 0, TimezoneOption for 1,
     * PlaylistEntity for 2, TimezoneListItem for 3, CategoryItem for 4, and GroupEntity for any
     * other value.
     */
    @JvmField
    var items: MutableList<Any?>? = null
    /**
     * Cast on bind to TimezoneSelectListener in mode 1, PlaylistSelectionCallback in mode 2,
     * ItemClickCallback in mode 3 and GroupClickCallback in the picker mode; modes 0 and 4 hand
     * the adapter itself to their handlers instead.
     */
    @JvmField
    var listener: Any? = null

    /**
     * Mode 0 with items still null; an ArrayList must be assigned before the list is counted,
     * because getItemCount casts items for this mode.
     */
    constructor() : super() {
        this.viewType = 0
    }

    constructor(viewType: Int, listener: Any?, items: MutableList<Any?>?) : super() {
        this.viewType = viewType
        this.items = items
        this.listener = listener
    }

    /**
     * Starts from an empty ArrayList for the caller to fill; mode 3 counts and binds through
     * ArrayList casts, so items must stay an ArrayList.
     */
    constructor(onItemClicked: ItemClickCallback) : super() {
        viewType = 3
        listener = onItemClicked
        items = ArrayList()
    }

    /**
     * Keeps the caller's list as given; mode 5 falls into the else branches, so it binds as the
     * group picker.
     */
    constructor(items: MutableList<Any?>, onClick: GroupClickCallback) : super() {
        viewType = 5
        this.items = items
        listener = onClick
    }

    /**
     * Stable ids make RecyclerView identify mode 4 rows by getItemId instead of by position, so
     * each CategoryItem needs an id that stays the same across updates.
     */
    constructor(onAddClicked: AddClickListener) {
        viewType = 4
        listener = onAddClicked
        items = ArrayList()
        setHasStableIds(true)
    }

    /**
     * Linear scan that returns the position of the first selected TimezoneOption, or -1 when none
     * is selected or the list is empty; every element is cast to TimezoneOption, so it suits mode
     * 1 lists only.
     */
    fun findSelectedIndex(): Int {
        for (i in items!!.indices) {
            val item = items!![i] as TimezoneOption
            if (item.isSelected) {
                return i
            }
        }
        return -1
    }

    /**
     * Each branch returns the list size, but modes 0, 1, 3 and 4 cast to ArrayList, so another
     * MutableList implementation fails there, while mode 2 and the picker mode accept any
     * MutableList.
     */
    override fun getItemCount(): Int {
        return when (viewType) {
            0 -> (items as ArrayList<*>).size
            1 -> (items as ArrayList<*>).size
            2 -> (items as MutableList<Any?>).size
            else -> {
                if (viewType == 3) {
                    (items as ArrayList<*>).size
                } else if (viewType == 4) {
                    (items as ArrayList<*>).size
                } else {
                    (items as MutableList<Any?>).size
                }
            }
        }
    }

    /**
     * Packs the category string's hash into the high 32 bits and the low 32 bits of the id into
     * the low half; masking with 0xFFFFFFFF keeps a negative int from sign-extending over the
     * other half. Example: hash -1 and id 5 give 0xFFFFFFFF00000005.
     */
    override fun getItemId(position: Int): Long {
        if (viewType == 4) {
            val categoryItem = (items as ArrayList<*>).get(position) as CategoryItem
            val categoryHash = categoryItem.category.hashCode().toLong() and 0xFFFFFFFFL
            val idHash = categoryItem.id.toLong() and 0xFFFFFFFFL
            return (categoryHash shl 32) xor idHash
        }
        // Other modes keep the adapter's default id, which is RecyclerView.NO_ID.
        return super.getItemId(position)
    }

    /**
     * Mode 3 returns 1 for OptionItem rows and 2 for HeaderItem rows and throws on any other
     * TimezoneListItem; mode 4 returns 1 for the LIVE category and 0 otherwise. onCreateViewHolder
     * picks a layout from these values.
     */
    override fun getItemViewType(position: Int): Int {
        if (viewType == 3) {
            val item = (items as ArrayList<*>).get(position) as TimezoneListItem
            return if (item is OptionItem) 1 else if (item is HeaderItem) 2 else throw NoWhenBranchMatchedException()
        } else if (viewType == 4) {
            val item = (items as ArrayList<*>).get(position) as CategoryItem
            return if (item.category == "LIVE") 1 else 0
        } else {
            // The remaining modes have a single row kind and get the default type 0.
            return super.getItemViewType(position)
        }
    }

    /**
     * Branches on the adapter-wide viewType rather than on the per-row type; inside modes 3 and 4
     * the item or holder class then selects the branch for that row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val groupVisibilityHolder = holder as GroupVisibilityHolder
                val snapshot = (items as ArrayList<*>).get(position) as PlaybackSnapshot

                // Background color and elevation are set on every bind, restoring the base card
                // look whatever an earlier row left on this recycled card.
                groupVisibilityHolder.cardView.setCardBackgroundColor(
                    ColorResources.getColor(
                        groupVisibilityHolder.itemView.context,
                        R.color.Settings_card_background
                    )
                )
                groupVisibilityHolder.cardView.setCardElevation(2f)

                groupVisibilityHolder.nameView.text = snapshot.label

                // Handle item count visibility
                if (snapshot.count >= 0) {
                    groupVisibilityHolder.countView.text = snapshot.count.toString()
                    groupVisibilityHolder.countView.setVisibility(View.VISIBLE)
                } else {
                    // Only a negative count hides the count view; zero is still shown as 0.
                    groupVisibilityHolder.countView.setVisibility(View.GONE)
                }

                groupVisibilityHolder.lockIcon.visibility =
                    if (snapshot.active) View.VISIBLE
                    else View.GONE

                // Remove previous listener
                groupVisibilityHolder.switchView.setOnCheckedChangeListener(null)
                // Set switch state
                groupVisibilityHolder.switchView.setChecked(snapshot.enabled)
                // Listen for user toggles
                groupVisibilityHolder.switchView.setOnCheckedChangeListener(
                    CheckedChangeListener(this, groupVisibilityHolder, 0)
                )

                // The focus, key, click and long click handlers are rebuilt on every bind with
                // this adapter and the current holder.
                groupVisibilityHolder.itemView.setOnFocusChangeListener(
                    GroupFocusListener(this, groupVisibilityHolder, 5)
                )

                groupVisibilityHolder.itemView.setOnKeyListener(
                    KeyActionListener(this, groupVisibilityHolder, 8)
                )

                groupVisibilityHolder.itemView.setOnClickListener(l_2(groupVisibilityHolder, 7))

                // Long click listener for triggering the item long press action
                groupVisibilityHolder.itemView.setOnLongClickListener(
                    ItemLongClickAction(
                        this,
                        groupVisibilityHolder,
                        3
                    )
                )
            }

            1 -> {
                val itemHolder = holder as TimezoneOptionHolder
                val onTimezoneSelected = listener as TimezoneSelectListener
                val item = (items as ArrayList<*>).get(position) as TimezoneOption

                itemHolder.titleView.text = item.label

                val subtitle = item.subtitle
                // Null and empty strings are treated alike: both collapse the subtitle view, and
                // the badge check below does the same for the badge view.
                if (!subtitle.isNullOrEmpty()) {
                    itemHolder.subtitleView.visibility = View.VISIBLE
                    itemHolder.subtitleView.text = subtitle
                } else {
                    itemHolder.subtitleView.visibility = View.GONE
                }

                val badge = item.badge
                if (!badge.isNullOrEmpty()) {
                    itemHolder.badgeView.visibility = View.VISIBLE
                    itemHolder.badgeView.text = badge
                } else {
                    itemHolder.badgeView.visibility = View.GONE
                }

                // Selection shows in two places: the check icon's visibility and the row's own
                // selected state.
                val isSelected = item.isSelected
                itemHolder.selectedIcon.visibility =
                    if (isSelected) View.VISIBLE
                    else View.GONE
                itemHolder.itemView.setSelected(isSelected)

                // The click and focus handlers capture this item, so rebinding a recycled row
                // replaces them with handlers for its new item.
                itemHolder.itemView.setOnClickListener(ViewClickHandler(onTimezoneSelected, item, 26))
                itemHolder.itemView.setOnFocusChangeListener(ItemFocusAction(item, 10))
            }

            2 -> {
                val infoHolder = holder as InfoViewHolder
                val playlist = items!!.get(position) as PlaylistEntity

                val name = playlist.name
                infoHolder.titleView.text = name

                val type = playlist.type
                if (type != null) {
                    infoHolder.subtitleView.text = infoHolder.itemView.context.getString(
                        R.string.playlist_type_format,
                        playlist.type
                    )
                    infoHolder.subtitleView.visibility = View.VISIBLE
                } else {
                    infoHolder.subtitleView.visibility = View.GONE
                }

                val addedDate = playlist.addedDate
                if (addedDate != null) {
                    // The date text follows the device's default locale and date style.
                    val formattedDate = DateFormat.getDateInstance().format(playlist.addedDate)
                    infoHolder.timeView.text = infoHolder.itemView.context.getString(
                        R.string.playlist_added_format,
                        formattedDate
                    )
                    infoHolder.timeView.visibility = View.VISIBLE
                    // Apply the secondary text color
                    val accentGreenColor = ColorResources.getColor(
                        infoHolder.itemView.context,
                        R.color.text_secondary
                    )
                    infoHolder.timeView.setTextColor(accentGreenColor)
                } else {
                    infoHolder.timeView.visibility = View.GONE
                }

                // Rebuilt per bind so the click always carries the playlist now shown in this row.
                val rootClickHandler = ViewClickHandler(
                    listener as PlaylistSelectionCallback,
                    playlist,
                    29
                )
                infoHolder.rootView!!.setOnClickListener(rootClickHandler)
            }

            3 -> {
                // Rows are either OptionItem or HeaderItem; onCreateViewHolder chose the holder
                // class from getItemViewType, so each holder cast below matches its item.
                val data = (items as ArrayList<*>).get(position) as TimezoneListItem
                if (data is OptionItem) {
                    val channelHolder = holder as ChannelHolder
                    val onItemClicked = listener as ItemClickCallback

                    channelHolder.label.text = data.title
                    // Options in this mode never show a subtitle line.
                    channelHolder.subtitle.visibility = View.GONE

                    val selectedIconLive = channelHolder.selectedIcon
                    val currentBadgeLive = channelHolder.badge

                    // A selected option shows the check icon, the selected state and the current
                    // timezone badge; all three are cleared otherwise so a recycled row does not
                    // keep them.
                    if (data.isSelected) {
                        selectedIconLive.visibility = View.VISIBLE
                        channelHolder.itemView.setSelected(true)
                        currentBadgeLive.visibility = View.VISIBLE
                        currentBadgeLive.text = channelHolder.itemView.context
                            .getString(R.string.prefs_timezone_current_badge)
                    } else {
                        selectedIconLive.visibility = View.GONE
                        channelHolder.itemView.setSelected(false)
                        currentBadgeLive.visibility = View.GONE
                    }

                    channelHolder.itemView.setOnClickListener(newOnItemClickListener(onItemClicked, data))
                    channelHolder.itemView.setOnFocusChangeListener(
                        newOnItemFocusChangeListener(
                            channelHolder,
                            data
                        )
                    )
                } else if (data is HeaderItem) {
                    // Header rows only carry a title, so no click or focus handler is attached.
                    val textHolder = holder as TextHolder
                    textHolder.text.text = data.title
                }
            }

            4 -> {
                val categoryItem = (items as ArrayList<*>).get(position) as CategoryItem

                // The holder class follows getItemViewType: the LIVE category gets
                // CustomGroupChannelHolder, every other category gets CustomGroupContentHolder.
                if (holder is CustomGroupContentHolder) {
                    val contentHolder = holder
                    val categoryName = categoryItem.name.uppercase(Locale.getDefault())
                    contentHolder.titleView.text = categoryName

                    // The subtitle prefers a non-blank customName, then a non-blank originalName,
                    // else null. Example: customName of spaces and originalName Sports give SPORTS
                    // under default locale upper casing.
                    var subtitle: String?
                    if (!categoryItem.customName.isNullOrBlank()) {
                        subtitle = categoryItem.customName
                    } else {
                        subtitle =
                            (if (categoryItem.originalName.isNullOrBlank()) null else categoryItem.originalName)
                    }

                    if (!subtitle.isNullOrBlank()) {
                        contentHolder.subtitleView.visibility = View.VISIBLE
                        contentHolder.subtitleView.text = subtitle.uppercase(Locale.getDefault())
                    } else {
                        contentHolder.subtitleView.visibility = View.GONE
                    }

                    val imageUrl = categoryItem.imageUrl
                    // A URL of only spaces still goes to Glide; only a null or empty URL sets the
                    // default image directly.
                    if (!imageUrl.isNullOrEmpty()) {
                        Glide.with(contentHolder.thumbView.context)
                            .load(imageUrl)
                            .m(R.drawable.default_image)
                            .f(R.drawable.default_image)
                            .into(contentHolder.thumbView)
                    } else {
                        contentHolder.thumbView.setImageResource(R.drawable.default_image)
                    }

                    // A selected item shows ic_check tinted custom_group_success_green, others
                    // ic_add tinted white; the tint is written on every bind, so no earlier tint
                    // lingers on a recycled row.
                    val isSelected = categoryItem.isSelected
                    val context = contentHolder.iconView.context
                    if (isSelected) {
                        contentHolder.iconView.setImageResource(R.drawable.ic_check)
                        contentHolder.iconView.setImageTintList(
                            ColorStateList.valueOf(
                                ColorResources.getColor(
                                    context,
                                    R.color.custom_group_success_green
                                )
                            )
                        )
                    } else {
                        contentHolder.iconView.setImageResource(R.drawable.ic_add)
                        contentHolder.iconView.setImageTintList(
                            ColorStateList.valueOf(
                                ColorResources.getColor(
                                    context,
                                    R.color.white
                                )
                            )
                        )
                    }

                    contentHolder.itemView.setSelected(isSelected)
                    // Focus is read once at bind time, so checkView and the text selection reflect
                    // focus as it stood during this bind.
                    val hasFocus = contentHolder.itemView.hasFocus()
                    contentHolder.checkView.visibility =
                        if (hasFocus) View.VISIBLE else View.GONE

                    contentHolder.titleView.setSelected(hasFocus)
                    contentHolder.subtitleView.setSelected(hasFocus)
                } else if (holder is CustomGroupChannelHolder) {
                    val channelHolder = holder
                    val channelName = categoryItem.name.uppercase(Locale.getDefault())
                    channelHolder.nameView.text = channelName

                    // customName is used only when non-blank; otherwise originalName is taken as
                    // it is, and a blank result is hidden by the check below.
                    val subtitle: String? = categoryItem.customName?.takeIf { !it.isNullOrBlank() }
                        ?: categoryItem.originalName

                    if (!subtitle.isNullOrBlank()) {
                        channelHolder.subtitleView.visibility = View.VISIBLE
                        channelHolder.subtitleView.text = subtitle.uppercase(Locale.getDefault())
                    } else {
                        channelHolder.subtitleView.visibility = View.GONE
                    }

                    // The tag is cleared when blank or when it equals the subtitle ignoring case
                    // (both show upper case), and a cleared tag hides tagView.
                    var tag = categoryItem.subtitle
                    if (tag.isNullOrBlank() || tag.equals(subtitle, ignoreCase = true)) {
                        tag = null
                    }
                    if (!tag.isNullOrBlank()) {
                        channelHolder.tagView.visibility = View.VISIBLE
                        channelHolder.tagView.text = tag.uppercase(Locale.getDefault())
                    } else {
                        channelHolder.tagView.visibility = View.GONE
                    }

                    val imageUrl = categoryItem.imageUrl
                    if (!imageUrl.isNullOrEmpty()) {
                        // A loaded logo is center-cropped, while the fallback image is centered
                        // without cropping; the scale type is set in both branches so a recycled
                        // view does not keep the other one.
                        channelHolder.logoView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                        Glide.with(channelHolder.logoView.context)
                            .load(imageUrl)
                            .m(R.drawable.default_image)
                            .f(R.drawable.default_image)
                            .into(channelHolder.logoView)
                    } else {
                        channelHolder.logoView.setImageResource(R.drawable.default_image)
                        channelHolder.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    }

                    val isSelected = categoryItem.isSelected
                    if (isSelected) {
                        channelHolder.iconView.setImageResource(R.drawable.ic_check)
                        channelHolder.iconView.setImageTintList(
                            ColorStateList.valueOf(
                                ColorResources.getColor(
                                    channelHolder.iconView.context,
                                    R.color.custom_group_success_green
                                )
                            )
                        )
                    } else {
                        channelHolder.iconView.setImageResource(R.drawable.ic_add)
                        channelHolder.iconView.setImageTintList(
                            ColorStateList.valueOf(
                                ColorResources.getColor(
                                    channelHolder.iconView.context,
                                    R.color.white
                                )
                            )
                        )
                    }

                    channelHolder.itemView.setSelected(isSelected)
                    val hasFocus = channelHolder.itemView.hasFocus()
                    channelHolder.nameView.setSelected(hasFocus)
                    channelHolder.subtitleView.setSelected(hasFocus)
                }

                // The icon and the whole row share one click listener, built with the adapter
                // itself as target and this CategoryItem.
                val clickListener = newOnItemClickListener(this, categoryItem)
                if (holder is CustomGroupContentHolder) {
                    holder.iconView.setOnClickListener(clickListener)
                    holder.itemView.setOnClickListener(clickListener)
                } else if (holder is CustomGroupChannelHolder) {
                    holder.iconView.setOnClickListener(clickListener)
                    holder.itemView.setOnClickListener(clickListener)
                }
            }

            else -> {
                val pickerHolder = holder as GroupPickerHolder
                val pickerGroup = items!!.get(position) as GroupEntity
                val groupCallback = listener as GroupClickCallback

                // The title falls back from customName to originalName to the generic custom
                // groups header string; only null moves to the next choice, so a blank name is
                // shown as it is.
                val pickerTitle = pickerGroup.customName
                    ?: pickerGroup.originalName
                    ?: pickerHolder.itemView.context.getString(R.string.custom_groups_header_title)
                pickerHolder.titleView.text = pickerTitle

                val accentColor = pickerGroup.accentColor
                val swatchView = pickerHolder.swatchView
                // The trimmed value goes to Color.parseColor, which accepts forms such as #RRGGBB
                // and #AARRGGBB plus a few color names; any value it rejects throws
                // IllegalArgumentException, which hides the swatch below.
                if (!accentColor.isNullOrBlank()) {
                    try {
                        val color =
                            Color.parseColor(accentColor.trim())

                        // Update the background color
                        val drawable = swatchView.background
                        val updatedDrawable: Drawable?
                        if (drawable is GradientDrawable) {
                            updatedDrawable =
                                drawable.mutate() // Make the drawable mutable to avoid affecting other instances
                            (updatedDrawable as GradientDrawable).setColor(color) // Set the color

                            // Update the swatchView background with the new drawable
                            swatchView.setBackground(updatedDrawable)
                        } else {
                            // If it's not a GradientDrawable, just set the background color directly
                            swatchView.setBackgroundColor(color)
                        }

                        swatchView.visibility = View.VISIBLE // Ensure the swatch is visible
                    } catch (ex: IllegalArgumentException) {
                        swatchView.visibility = View.GONE // Hide if the color is invalid
                    }
                } else {
                    swatchView.visibility = View.GONE
                }

                pickerHolder.itemView.setOnClickListener(newOnItemClickListener(groupCallback, pickerGroup))
            }
        }
    }

    /**
     * Modes 0 to 2 and the picker mode ignore the viewType argument and use one layout each; modes
     * 3 and 4 choose from the value getItemViewType returned for the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (this.viewType == 0) {
            val view = KeyBuilder.inflate(parent, R.layout.item_group_visibility, parent, false)
            val holder = GroupVisibilityHolder(view)
            // The inflated root is cast to CardView, so item_group_visibility must have a CardView
            // as its root view.
            holder.cardView = view as CardView
            holder.nameView = view.findViewById(R.id.tvGroupNameVisibility)
            holder.countView = view.findViewById(R.id.tvItemCountVisibility)
            holder.lockIcon = view.findViewById(R.id.ivLockIndicator)
            holder.switchView = view.findViewById(R.id.switchVisibility)
            return holder
        } else if (this.viewType == 1) {
            val view = KeyBuilder.inflate(parent, R.layout.item_timezone_option, parent, false)
            return TimezoneOptionHolder(view)
        } else if (this.viewType == 2) {
            val view = KeyBuilder.inflate(
                parent,
                R.layout.item_multiple_playlist_selection,
                parent,
                false
            )
            val holder = InfoViewHolder(view)
            holder.titleView = view.findViewById(R.id.tvPlaylistName)
            holder.subtitleView = view.findViewById(R.id.tvPlaylistInfo)
            holder.timeView = view.findViewById(R.id.tvExpirationDate)
            holder.rootView = view.findViewById(R.id.playlistContainer)
            return holder
        } else if (this.viewType == 3) {
            val inflater = LayoutInflater.from(parent.getContext())
            // Type 1 rows are options; any other type, in practice 2 for headers, gets the header
            // layout.
            if (viewType == 1) {
                val view = inflater.inflate(R.layout.item_timezone_option, parent, false)
                return ChannelHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_timezone_header, parent, false)
                return TextHolder(view)
            }
        } else if (this.viewType == 4) {
            val inflater = LayoutInflater.from(parent.getContext())
            // Type 1 is the LIVE category row; type 0 falls through to the content preview layout.
            if (viewType == 1) {
                val view = inflater.inflate(R.layout.item_custom_group_channel_preview, parent, false)
                return CustomGroupChannelHolder(view)
            }
            val view = inflater.inflate(R.layout.item_custom_group_content_preview, parent, false)
            return CustomGroupContentHolder(view)
        } else {
            val inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_custom_group_picker_option, parent, false)
            return GroupPickerHolder(inflatedView)
        }
    }

    /**
     * The factory overloads resolve by item class, so OptionItem, CategoryItem and GroupEntity
     * each get their own variant; each one passes its arguments and a fixed int straight to
     * ActionClickListener3 or GroupFocusListener.
     */
    companion object {
        private fun newOnItemClickListener(listener: ItemClickCallback, item: OptionItem): View.OnClickListener {
            return ActionClickListener3(listener, item, 15)
        }


        private fun newOnItemFocusChangeListener(
            target: ChannelHolder,
            mode: OptionItem,
        ): View.OnFocusChangeListener {
            return GroupFocusListener(target, mode, 8)
        }

        private fun newOnItemClickListener(
            target: Any,
            item: CategoryItem
        ): View.OnClickListener {
            return ActionClickListener3(target, item, 18)
        }

        private fun newOnItemClickListener(
            target: Any,
            item: GroupEntity
        ): View.OnClickListener {
            return ActionClickListener3(target, item, 20)
        }
    }
}
