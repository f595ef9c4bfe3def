/*
 * Lets the user pick a film or series custom group from a list and tick or untick the playlist's
 * items in a grid below it. onCreate reads the session's user and playlist, chooses the type and
 * starts a load. loadGroups fills groups and contentItems off the main thread, then fixes the
 * selection and asks for that group's entries. loadGroupContents turns those entries into
 * groupContentKeys, which the grid uses for its check marks. The state shared with the
 * app.customgroups helpers lives in public fields reached through this activity.
 */
package com.albevo.wave_iptv.ui.activities

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.ActivityFocusListener
import app.customgroups.ColorOption
import app.customgroups.ColorOptionAdapter
import app.customgroups.CustomGroupDialogListener
import app.customgroups.CustomGroupRepository
import app.customgroups.LoadGroupsLambda
import app.customgroups.PaletteClickListener
import app.customgroups.SaveGroupLambda
import app.data.SessionManager2
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.BaseActivity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.entity.GroupEntity
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.myapp.wave.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Custom groups of films or series: create a group (type, then name), recolour it from the
 * palette, and add or remove the playlist's items. Written from the calls of app.customgroups.*.
 */
class CustomGroupManagementActivity : BaseActivity() {
    lateinit var repository: CustomGroupRepository
    /**
     * Stays -1 until onCreate reads the session.
     */
    var userId = -1L
    var playlistId = -1L
    val groupIdByType = HashMap<String, Long>()
    /**
     * Either VOD or SERIE. The same string goes to the repository and decides which items
     * loadGroups reads.
     */
    var selectedType = "VOD"
    /**
     * -1 means no group is selected, and toggleItem returns at once in that case.
     */
    @JvmField var selectedGroupId = -1L
    @JvmField var groups: List<GroupEntity> = emptyList()
    /**
     * Ids of the items in the selected group. They are compared with a film's id or a series'
     * seriesId, widened to Long.
     */
    @JvmField var groupContentKeys: Set<Long> = emptySet()
    /**
     * loadGroups fills this with SerieEntity objects or with the film DAO's results. Both adapters
     * and toggleItem treat anything that is not a FilmEntity as a SerieEntity.
     */
    var contentItems: List<Any> = emptyList()
    /**
     * The last option has no colour. The group row then shows transparent, because
     * Color.parseColor fails on null and runCatching falls back.
     */
    val colorOptions = listOf(
        ColorOption("#FFB300", R.string.custom_group_color_amber),
        ColorOption("#E53935", R.string.custom_group_color_red),
        ColorOption("#43A047", R.string.custom_group_color_green),
        ColorOption("#1E88E5", R.string.custom_group_color_blue),
        ColorOption("#8E24AA", R.string.custom_group_color_purple),
        ColorOption(null, R.string.custom_group_color_none)
    )
    lateinit var groupList: RecyclerView
    lateinit var contentList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_group_management)
        repository = CustomGroupRepository(AppDatabase.getInstance(applicationContext))
        userId = SessionManager2.getInstance(this).getUserId()
        playlistId = SessionManager2.getInstance(this).getPlaylistId()
        // The intent extra wins. Otherwise the type stored by rememberLastType is used, and VOD
        // when neither exists.
        selectedType = intent.getStringExtra("extra_group_type") ?: lastType ?: "VOD"
        groupList = findViewById(R.id.customGroupsList)!!
        contentList = findViewById(R.id.customGroupContentList)!!
        groupList.layoutManager = LinearLayoutManager(this)
        // Four items per grid row.
        contentList.layoutManager = GridLayoutManager(this, 4)
        groupList.adapter = GroupRowAdapter()
        contentList.adapter = ContentAdapter()
        findViewById<Button>(R.id.customGroupCreateButton)!!.setOnClickListener { showCreateDialog() }
        reloadGroups(false, false)
    }

    /** Type first (films or series), then the name (CustomGroupDialogListener 0, then 1). */
    fun showCreateDialog() {
        val types = listOf("VOD", "SERIE")
        // Preselects the current type. indexOf gives -1 for any other value, and coerceAtLeast(0)
        // turns that into films. The same IntRef goes to the choice callback and the OK listener,
        // so OK sees the last choice.
        val selected = Ref.IntRef().apply { element = types.indexOf(selectedType).coerceAtLeast(0) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.custom_groups_button_create)
            .setSingleChoiceItems(arrayOf(getString(R.string.films_filter_films), getString(R.string.films_filter_series)), selected.element) { _, which -> selected.element = which }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.btn_ok, CustomGroupDialogListener(types, selected, this, userId, playlistId))
            .show()
    }

    /**
     * Reached by a long press on a group row. PaletteClickListener handles the chosen option
     * together with the group's id.
     */
    fun showPalette(group: GroupEntity) {
        MaterialAlertDialogBuilder(this)
            .setAdapter(ColorOptionAdapter(this, this, colorOptions), PaletteClickListener(colorOptions, this, group.id))
            .show()
    }

    fun setupDialogInput(dialog: AlertDialog, editText: TextInputEditText) {
        editText.onFocusChangeListener = ActivityFocusListener(this, 1)
    }

    fun showKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Shows the keyboard for view when show is true and hides it otherwise. A null view or a
     * missing input service does nothing.
     */
    fun updateKeyboard(view: View?, show: Boolean) {
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        if (show && view != null) im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        else if (view != null) im.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun reloadGroups(withDelay: Boolean, keepSelection: Boolean) {
        // Launched in the activity's lifecycleScope, so the load is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(block = SaveGroupLambda(withDelay, this, selectedType))
    }

    fun refreshContentList() {
        // Rebinding every cell redraws the check marks after groupContentKeys changes.
        contentList.adapter?.notifyDataSetChanged()
    }

    /** Adds the item to the selected group, or takes it out when it is there. */
    fun toggleItem(item: Any) {
        // The selection is read once, so the coroutine works on the group that was selected at the
        // tap, even if another row is picked meanwhile.
        val groupId = selectedGroupId
        if (groupId == -1L) return
        // If the group's keys are {42}, tapping film 42 removes it, while tapping film 7 adds it.
        val contentId = if (item is FilmEntity) item.id.toLong() else (item as SerieEntity).seriesId.toLong()
        val inGroup = groupContentKeys.contains(contentId)
        lifecycleScope.launch {
            // The repository call runs on the IO dispatcher. A removal yields null. For an add, a
            // null result selects the already-exists toast.
            val added = withContext(Dispatchers.IO) {
                if (inGroup) { repository.removeItem(groupId, contentId, playlistId, selectedType); null }
                else repository.addItemToCustomGroup(groupId, contentId, playlistId, selectedType, userId)
            }
            // Only adds show a toast; removals are silent.
            if (!inGroup) Toast.makeText(this@CustomGroupManagementActivity,
                if (added != null) R.string.custom_groups_add_to_group_success else R.string.custom_groups_toast_content_exists, Toast.LENGTH_SHORT).show()
            // Re-reads the group's entries so the check marks follow the change.
            lifecycleScope.launch(block = LoadGroupsLambda(groupId, this@CustomGroupManagementActivity))
        }
    }

    private inner class GroupRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_custom_group_picker_option, parent, false)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = groups[position]
            // customName is shown when set, and originalName otherwise.
            holder.itemView.findViewById<TextView>(R.id.customGroupPickerTitle)!!.text = group.customName ?: group.originalName
            val swatch = holder.itemView.findViewById<View>(R.id.customGroupPickerSwatch)!!
            swatch.setBackgroundColor(runCatching { Color.parseColor(group.accentColor) }.getOrDefault(Color.TRANSPARENT))
            // Only the row of the selected group is activated.
            holder.itemView.isActivated = group.id == selectedGroupId
            holder.itemView.setOnClickListener {
                selectedGroupId = group.id
                // Every row is rebound, so the previously selected row loses its activated state.
                notifyDataSetChanged()
                lifecycleScope.launch(block = LoadGroupsLambda(group.id, this@CustomGroupManagementActivity))
            }
            holder.itemView.setOnLongClickListener { showPalette(group); true }
        }
    }

    private inner class ContentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = contentItems.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_custom_group_content_preview, parent, false)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = contentItems[position]
            // A film gives its id, nom and logoUrl; a series gives its seriesId, title and
            // posterUrl.
            val (id, title, poster) = if (item is FilmEntity) Triple(item.id.toLong(), item.nom, item.logoUrl)
                else (item as SerieEntity).let { Triple(it.seriesId.toLong(), it.title, it.posterUrl) }
            holder.itemView.findViewById<TextView>(R.id.customGroupContentTitle)!!.text = title
            val thumb = holder.itemView.findViewById<ImageView>(R.id.customGroupContentThumb)!!
            // default_image shows while the poster loads and stays when the load fails.
            Glide.with(thumb).load(poster).placeholder(R.drawable.default_image).error(R.drawable.default_image).into(thumb)
            holder.itemView.findViewById<View>(R.id.customGroupContentCheck)!!.visibility =
                if (groupContentKeys.contains(id)) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener { toggleItem(item) }
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
        /**
         * Caps the grid: the first 200 of getFilms, or a 200-row page of series from offset 0.
         */
        private const val CONTENT_LIMIT = 200
        /**
         * Held in the companion, so it outlives this activity and is read by the next onCreate
         * when no intent extra is given.
         */
        @JvmStatic
        var lastType: String? = null

        @JvmStatic
        fun rememberLastType(type: String) {
            lastType = type
        }

        /** Reads the custom groups of this type and the items that can go in them. */
        @JvmStatic
        suspend fun loadGroups(activity: CustomGroupManagementActivity, type: String) {
            val (groups, items) = withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance(activity.applicationContext)!!
                val groups = activity.repository.groupsOfType(activity.userId, activity.playlistId, type)
                // Series are fetched as one page and then filtered to this user, so 200 fetched
                // rows with 50 from other users leave 150. Films are fetched for the user and then
                // cut to 200.
                val items: List<Any> = if (type == "SERIE") db.getSerieDao().findByPlaylistRange(activity.playlistId, CONTENT_LIMIT.toLong(), 0)
                    .filterIsInstance<SerieEntity>().filter { it.userId == activity.userId }
                    else db.getFilmDao().getFilms(activity.userId, activity.playlistId).take(CONTENT_LIMIT)
                groups to items
            }
            activity.groups = groups
            activity.contentItems = items
            // The current selection is kept if its group still exists. Otherwise the first group
            // is selected, or -1 when there are none.
            if (groups.none { it.id == activity.selectedGroupId }) activity.selectedGroupId = groups.firstOrNull()?.id ?: -1L
            activity.groupList.adapter?.notifyDataSetChanged()
            // Runs with the selection as just fixed, so the check marks match the group now
            // selected.
            LoadGroupsLambda(activity.selectedGroupId, activity).invoke(activity.lifecycleScope)
        }

        /** The ids of the items in the selected group; the list redraws its marks. */
        @JvmStatic
        suspend fun loadGroupContents(activity: CustomGroupManagementActivity, selectedGroupId: Long, groupId: Long) {
            val keys = withContext(Dispatchers.IO) {
                activity.repository.entries(groupId).map { it.contentId }.toSet()
            }
            // A result for a group that is no longer selected is dropped, so a slow load cannot
            // overwrite the marks of a newer selection. The list is redrawn either way.
            if (groupId == activity.selectedGroupId) activity.groupContentKeys = keys
            activity.refreshContentList()
        }
    }
}
