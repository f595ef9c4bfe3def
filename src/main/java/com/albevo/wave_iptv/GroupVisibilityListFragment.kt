/*
 * Loads the playlist's groups, the current profile's group locks and its parental code in one IO
 * pass into groups, locks and parentalCode, which the Adapter reads on each bind. A switch change
 * goes to onVisibilityToggled or onLockToggled, which decide whether verifyPin or askNewCode must
 * run first. applyVisibilityChange or applyLockChange then stores the change, rebinds the row and
 * broadcasts. When a dialog is cancelled or its input is rejected, the adapter rebinds every row,
 * so each switch flips back to the state held in memory.
 */
package com.albevo.wave_iptv

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.SessionManager2
import broadcast.BroadcastHelper
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.GroupLockEntity
import com.albevo.wave_iptv.entity.ParentalCodeEntity
import com.myapp.wave.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The playlist's groups (live, then films and series) with a visibility switch and a lock switch,
 * and the parental PIN. Hiding a group
 * is free; showing a hidden group again, or unlocking one, asks for the PIN when one is active;
 * locking a group first asks for a new PIN when there is none. The guide hears each change;
 * the catalogue reads them when it loads its groups.
 */
class GroupVisibilityListFragment : Fragment() {
    lateinit var database: AppDatabase
    val groups = ArrayList<GroupEntity>()
    /**
     * Maps a group id to whether it is locked. A missing id counts as unlocked (see
     * onBindViewHolder).
     */
    val locks = HashMap<Long, Boolean>()
    /**
     * Null until loadGroups finishes. Until then hasActiveCode is false, so no PIN is asked.
     */
    var parentalCode: ParentalCodeEntity? = null
    private lateinit var recyclerView: RecyclerView
    val playlistId get() = SessionManager2.getInstance(requireContext()).getCurrentPlaylistId()
    val profileId get() = SessionManager2.getInstance(requireContext()).getCurrentUserId()

    /**
     * True only when a code exists, is active and has a non-blank PIN. A stored code that is
     * inactive or has a blank PIN gives false, so no verification is asked.
     */
    private val hasActiveCode get() = parentalCode?.let { it.isActive && !it.pinCode.isNullOrBlank() } == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_group_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        database = AppDatabase.getInstance(requireContext())!!
        recyclerView = view.findViewById<RecyclerView>(R.id.groupRecyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = Adapter()
        view.findViewById<View>(R.id.btnParentalCode)!!.apply { visibility = View.VISIBLE }
            .setOnClickListener { if (hasActiveCode) verifyPin { askNewCode {} } else askNewCode {} }
        loadGroups()
    }

    fun loadGroups() {
        // Both ids are read on the main thread before the switch to IO, because their getters call
        // requireContext.
        val userId = profileId
        val playlist = playlistId
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Live groups first (the guide), then the catalogue's film and series groups.
                val all = database.getGroupDao().findByPlaylist(playlist)
                // Keeps only LIVE, then VOD, then SERIE groups, matching types case-insensitively
                // and keeping the DAO's order within each type. Types ["VOD", "live", "SERIE",
                // "X"] give [live, VOD, SERIE], and the "X" group is dropped.
                Triple(listOf("LIVE", "VOD", "SERIE").flatMap { type -> all.filter { type.equals(it.type, true) } },
                    database.getGroupLockDao().getGroupLocks(userId, playlist),
                    database.getParentalCodeDao().getParentalCode(userId))
            }.let { (loaded, loadedLocks, code) ->
                groups.clear()
                groups.addAll(loaded)
                locks.clear()
                @Suppress("UNCHECKED_CAST")
                locks.putAll(loadedLocks as Map<Long, Boolean>)
                parentalCode = code
                // A full refresh, because groups, locks and the code may all have changed.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    fun onVisibilityToggled(group: GroupEntity, visible: Boolean) {
        // Only showing a group asks for the PIN, and hiding never does. If the PIN is wrong or
        // cancelled, verifyPin's rebind puts the switch back.
        if (visible && hasActiveCode) verifyPin { applyVisibilityChange(group, true) } else applyVisibilityChange(group, visible)
    }

    fun applyVisibilityChange(group: GroupEntity, visible: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Set before the write because updateGroup stores the whole entity. On failure it is
            // reverted, and the row is rebound in both cases so the switch matches the entity.
            group.isVisible = visible
            val ok = withContext(Dispatchers.IO) { runCatching { database.getGroupDao().updateGroup(group) }.isSuccess }
            if (!ok) {
                group.isVisible = !visible
                Toast.makeText(requireContext(), R.string.toast_erreur_sauvegarde_visibilit, Toast.LENGTH_SHORT).show()
            }
            recyclerView.adapter?.notifyItemChanged(groups.indexOf(group))
            notifyGuide()
        }
    }

    fun onLockToggled(group: GroupEntity, lock: Boolean) {
        when {
            // Unlocking needs the PIN only when a code is active. Locking with an active code
            // applies at once. Locking without a code applies only after askNewCode has stored
            // one.
            !lock -> if (hasActiveCode) verifyPin { applyLockChange(group, false) } else applyLockChange(group, false)
            hasActiveCode -> applyLockChange(group, true)
            else -> askNewCode { applyLockChange(group, true) }
        }
    }

    fun applyLockChange(group: GroupEntity, lock: Boolean) {
        val userId = profileId
        val playlist = playlistId
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (lock) {
                    // A lock is a row keyed by user, playlist and group. Unlocking deletes that
                    // row.
                    database.getGroupLockDao().saveGroupLock(GroupLockEntity().also {
                        it.userId = userId; it.playlistId = playlist; it.groupId = group.id
                    })
                } else {
                    database.getGroupLockDao().deleteGroupLock(userId, playlist, group.id)
                }
            }
            // The map is updated after the IO block completes, so the row is rebound with the
            // value that was just written.
            locks[group.id] = lock
            recyclerView.adapter?.notifyItemChanged(groups.indexOf(group))
            notifyGuide()
        }
    }

    private fun pinField(hint: Int): EditText = EditText(requireContext()).apply {
        // Opens a numeric keypad and masks the digits.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        setHint(hint)
    }

    /** Asks for the parental PIN; the right one runs onVerified, a wrong one or Cancel puts the switches back. */
    fun verifyPin(onVerified: () -> Unit) {
        val input = pinField(R.string.error_pin_required)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_parental_verify_title)
            .setMessage(R.string.dialog_parental_verify_message)
            .setView(input)
            .setPositiveButton(R.string.dialog_parental_verify_button) { _, _ ->
                if (input.text.toString() == parentalCode?.pinCode) {
                    onVerified()
                } else {
                    Toast.makeText(requireContext(), R.string.error_pin_incorrect, Toast.LENGTH_SHORT).show()
                    // The model was not changed, so rebinding flips the switch the user moved back
                    // to its stored state.
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
            .setNegativeButton(R.string.text_annuler) { _, _ -> recyclerView.adapter?.notifyDataSetChanged() }
            .show()
    }

    /** Asks for a new PIN twice (at least 4 digits) and stores it as the user's active parental PIN. */
    fun askNewCode(onSaved: () -> Unit) {
        val pin = pinField(R.string.dialog_parental_verify_message)
        val confirm = pinField(R.string.hint_pin_confirm)
        val fields = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(pin)
            addView(confirm)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_parental_new_code_title)
            .setView(fields)
            .setPositiveButton(R.string.btn_ok) { _, _ ->
                val code = pin.text.toString()
                // Zero means no error. The checks run in order: "" gives required, "123"/"123"
                // gives too short, "12345"/"12346" gives mismatch, and "1234"/"1234" is saved.
                val error = when {
                    code.isEmpty() -> R.string.error_pin_required
                    code.length < 4 -> R.string.error_pin_too_short
                    code != confirm.text.toString() -> R.string.error_pin_mismatch
                    else -> 0
                }
                if (error != 0) {
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
                    recyclerView.adapter?.notifyDataSetChanged()
                } else {
                    saveCode(code, onSaved)
                }
            }
            .setNegativeButton(R.string.text_annuler) { _, _ -> recyclerView.adapter?.notifyDataSetChanged() }
            .show()
    }

    private fun saveCode(code: String, onSaved: () -> Unit) {
        // The code is stored as active for the current profile.
        val entity = ParentalCodeEntity().also { it.userId = profileId; it.pinCode = code; it.isActive = true }
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { database.getParentalCodeDao().saveParentalCode(entity) }
            // Set only after the write, so hasActiveCode is then true and the next lock does not
            // ask for a code again.
            parentalCode = entity
            Toast.makeText(requireContext(), R.string.toast_parental_code_saved, Toast.LENGTH_SHORT).show()
            // Runs the pending action, such as the lock that triggered the dialog, only once the
            // code is stored.
            onSaved()
        }
    }

    private fun notifyGuide() {
        // The same action is sent for visibility and lock changes, with the current playlist id.
        BroadcastHelper.getInstance(requireContext())
            .sendBroadcast(Intent("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED").putExtra("extra_playlist_id", playlistId))
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_group_setting, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = groups[position]
            val view = holder.itemView
            val name = group.customName?.takeIf { it.isNotBlank() } ?: group.originalName
            // Film and series names are wrapped in their format strings. Live groups and any other
            // type show the plain name.
            view.findViewById<TextView>(R.id.tvGroupName)!!.text = when (group.type?.uppercase()) {
                "VOD" -> getString(R.string.text_group_of_films, name)
                "SERIE" -> getString(R.string.text_group_of_series, name)
                else -> name
            }
            view.findViewById<SwitchCompat>(R.id.switchGroupVisibility)!!.apply {
                visibility = View.VISIBLE
                // The listener is cleared before isChecked is set, so binding the stored value
                // does not fire a toggle through the listener of a recycled row.
                setOnCheckedChangeListener(null)
                isChecked = group.isVisible
                // The new listener captures this row's group, not a position.
                setOnCheckedChangeListener { _, checked -> onVisibilityToggled(group, checked) }
            }
            view.findViewById<SwitchCompat>(R.id.switchGroupLock)!!.apply {
                visibility = View.VISIBLE
                setOnCheckedChangeListener(null)
                isChecked = locks[group.id] == true
                setOnCheckedChangeListener { _, checked -> onLockToggled(group, checked) }
            }
        }
    }
}
