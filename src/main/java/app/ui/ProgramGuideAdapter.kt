package app.ui

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideRowGridView
import java.util.concurrent.TimeUnit

/**
 * Adaptateur RecyclerView gerant l'affichage de la grille EPG.
 *
 * Principe : chaque ligne de l'EPG correspond a une chaine (representee par un [ProgramGuideViewHolder])
 * et contient un [ProgramGuideRowGridView] dont le contenu (les programmes) est fourni par un
 * [ProgramRowAdapter] imbrique (pattern Adapter-of-Adapters).
 *
 * Cycle de vie :
 * - [onCreateViewHolder] instancie le ViewHolder d'une ligne (nom/logo de la chaine et grille de programmes).
 * - [onBindViewHolder] attache le [ProgramRowAdapter] a la grille imbriquee
 *   et positionne son scroll horizontal.
 * - Les grilles imbriquees partagent un [RecyclerView.RecycledViewPool].
 */
class ProgramGuideAdapter(
    val context: Context,
    val programGuideHolder: ProgramGuideFragment,
    val secondaryGuide: ProgramGuideFragment?
) : RecyclerView.Adapter<ProgramGuideViewHolder>(), PlaybackStateCallbacks {

    companion object {
        val TAG: String = ProgramGuideAdapter::class.java.name
    }

    /**
     * Captured once at construction; rebuildRows reads the channel count from this same instance.
     */
    val programManager: ChannelTimeline = programGuideHolder.programGuideManager
    /**
     * One ProgramRowAdapter per channel, in channel order, so an adapter position is both the
     * channel index and the index into this list.
     */
    val rowAdapters = ArrayList<ProgramRowAdapter>()
    /**
     * Shared by every nested row grid (set in onCreateViewHolder), so program cells scrolled out
     * of one row can be reused by another.
     */
    val viewPool = RecyclerView.RecycledViewPool()

    var recyclerView: RecyclerView? = null

    init {
        // The cap is registered under the row layout id, which is also the only view type
        // getItemViewType returns.
        val maxPool = context.resources.getInteger(
            com.myapp.wave.R.integer.programguide_max_recycled_view_pool_table_item
        )
        viewPool.setMaxRecycledViews(com.myapp.wave.R.layout.programguide_item_row, maxPool)
        // Rows are built before attachment, so the first layout already has one row per channel.
        rebuildRows()
    }

    override fun start() {}
    override fun stop() {}

    override fun getItemCount() = rowAdapters.size

    /**
     * The layout resource id serves as the view type, which lets onCreateViewHolder inflate
     * viewType directly.
     */
    override fun getItemViewType(position: Int) = com.myapp.wave.R.layout.programguide_item_row

    /**
     * Met a jour le fond des lignes de chaines pour indiquer la chaine en cours de lecture.
     * La chaine en lecture affiche un fond special (programguide_channel_item_playing_background).
     */
    fun updateChannelBackgrounds() {
        // Nothing to update when not attached or when the holder is not a Marker3.
        val rv = recyclerView ?: return
        val playbackListener = programGuideHolder as? Marker3 ?: return
        // Only rows currently laid out are refreshed; rows bound later get their background in
        // onBindViewHolder.
        val channelCount = rv.childCount

        for (j in 0 until channelCount) {
            val childView = rv.getChildAt(j) ?: continue
            val viewHolder = rv.getChildViewHolder(childView)
            if (viewHolder is ProgramGuideViewHolder) {
                val channelName = viewHolder.channelName
                // determine si cette chaine correspond a la chaine lue en cours
                val isChannelPlaying = (playbackListener as EpgFragment).isChannelPlaying(channelName)
                // choisit le drawable de fond : playing ou normal
                val backgroundRes = if (isChannelPlaying)
                    com.myapp.wave.R.drawable.programguide_channel_item_playing_background
                else
                    com.myapp.wave.R.drawable.programguide_channel_item_background
                // applique le fond sur le container du ViewHolder
                viewHolder.containerFrame.setBackgroundResource(backgroundRes)
            }
        }
    }

    /**
     * Reconstruit la liste des [ProgramRowAdapter] a partir des donnees
     * actuelles du [ChannelTimeline] et notifie le RecyclerView externe.
     */
    fun rebuildRows() {
        // Adapters are recreated, not reused; the row count becomes the channel count at the time
        // of the call, including zero.
        rowAdapters.clear()
        val channelCount = programManager.channels.size
        for (index in 0 until channelCount) {
            rowAdapters.add(
                ProgramRowAdapter(
                    context.resources,
                    programGuideHolder,
                    index,
                    secondaryGuide
                )
            )
        }
        Log.i(TAG, "Updating program guide with $channelCount channels.")
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so updateChannelBackgrounds can walk the visible rows.
        this.recyclerView = recyclerView
        updateChannelBackgrounds()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clears only when detaching from the RecyclerView currently held, so a late detach from
        // an older one keeps the current reference.
        if (this.recyclerView === recyclerView) {
            this.recyclerView = null
        }
    }

    override fun onBindViewHolder(holder: ProgramGuideViewHolder, position: Int) {
        val rowPrograms = rowAdapters
        val timeline = programManager
        val fragmentRef = programGuideHolder

        // recupere les donnees de la chaine correspondante
        val channel = timeline.getChannel(position)
        // channelName stays null for a missing channel, and the playing check further down
        // receives that null.
        holder.channelName = if (channel != null) (channel as ChannelRow).id else null

        val containerFrame = holder.containerFrame
        val traversalHost = holder.container
        val logoView = holder.logoView
        val nameView = holder.nameView

        // traite le logo et le nom de la chaine
        if (channel == null) {
            // Hidden explicitly because a recycled holder may still show the previous channel's
            // name and logo.
            nameView.visibility = View.GONE
            logoView.visibility = View.GONE
            containerFrame.setBackgroundResource(com.myapp.wave.R.drawable.programguide_channel_item_background)
        } else {
            val channelData = channel as ChannelRow
            val logoUrl = channelData.logoUrl
            val hasLogo = logoUrl != null

            // charge le logo avec Glide
            if (!hasLogo) {
                logoView.visibility = View.GONE
            } else {
                // The logo is always requested at a fixed 48x48 px.
                Glide.with(logoView).load(logoUrl).override(48, 48).fitCenter().into(logoView)
                logoView.visibility = View.VISIBLE
            }

            // ajuste les marges du nom en fonction de la presence du logo
            val params = nameView.layoutParams as? FrameLayout.LayoutParams
            if (params != null) {
                val res = nameView.resources
                val marginWithLogo = res.getDimensionPixelOffset(
                    com.myapp.wave.R.dimen.programguide_channel_name_margin_start_with_logo
                )
                val marginWithoutLogo = res.getDimensionPixelOffset(
                    com.myapp.wave.R.dimen.programguide_channel_name_margin_start_without_logo
                )
                val marginEnd = res.getDimensionPixelOffset(
                    com.myapp.wave.R.dimen.programguide_channel_name_margin_end
                )
                // choisit la marge gauche selon la presence du logo
                val marginStart = if (hasLogo) marginWithLogo else marginWithoutLogo
                // n'applique les nouvelles marges que si elles ont change
                if (params.marginStart != marginStart || params.marginEnd != marginEnd) {
                    params.marginStart = marginStart
                    params.marginEnd = marginEnd
                    // The absolute margins are set to the same values as the relative ones so both
                    // stay consistent.
                    params.leftMargin = marginStart
                    params.rightMargin = marginEnd
                    // Reassigning layoutParams requests a new layout; the check above avoids that
                    // on every bind.
                    nameView.layoutParams = params
                }
            }

            // affiche le nom de la chaine
            nameView.text = channelData.name
            nameView.visibility = View.VISIBLE
            nameView.isFocusable = false
            nameView.isFocusableInTouchMode = false

            // affiche l'indicateur de timeshift si la chaine le supporte
            val timeshiftIcon = traversalHost.findViewById<ImageView>(
                com.myapp.wave.R.id.timeshift_indicator
            )
            // The indicator may be absent from the row layout; in that case nothing is toggled.
            timeshiftIcon?.visibility = if (channelData.hasTimeshift) View.VISIBLE else View.GONE
        }

        // attache le ProgramRowAdapter a la grille de la ligne
        val rowAdapter = rowPrograms[position]
        val rowGrid = holder.rowGrid
        // A frozen grid ignores layout, so it is unfrozen before its adapter is swapped and layout
        // is requested.
        rowGrid.setLayoutFrozen(false)
        rowGrid.swapAdapter(rowAdapter, true)
        rowGrid.requestLayout()

        // transmet le fragment a la grille
        rowGrid.setProgramGuideFragment(fragmentRef)

        // signale la chaine a la grille
        val targetChannel = timeline.getChannel(position)
        // Requires a channel at this position; a null channel throws here.
        rowGrid.setChannel(targetChannel!!)

        // --- Calcul du scroll horizontal pour aligner la grille sur la timeline ---
        // recupere l'offset de defilement actuel de la timeline
        val scrollOffsetPx = fragmentRef.getTimelineRow()
            ?.getCurrentScrollOffset() ?: 0
        val channelView = rowGrid.currentChannel
        // convertit l'offset en millisecondes
        val currentProgram = ScheduleHolder.WIDTH_PER_HOUR.let { widthPerHour ->
            if (widthPerHour <= 0) {
                // A width of zero or less would divide by zero; the offset is treated as 0 ms,
                // aligning the row on startTimeMillis.
                Log.e("ProgramGuideUtil", "WIDTH_PER_HOUR not initialized ($widthPerHour), returning 0. Call setWidthPerHour() first.")
                0L
            } else {
                // Multiplying in Long before dividing avoids Int overflow and whole-hour
                // truncation. Example: 540 px scrolled at 360 px per hour gives 540 * 3,600,000 /
                // 360 = 5,400,000 ms (1.5 h).
                val millisPerHour = TimeUnit.HOURS.toMillis(1)
                ((scrollOffsetPx.toLong()) * millisPerHour / widthPerHour)
            }
        }
        // heure correspondant a la position de scroll courante
        val currentTime = currentProgram + rowGrid.programGuideManager.startTimeMillis

        // trouve l'index du programme actif pour cette chaine
        val activeProgramIndex = if (channelView != null)
            rowGrid.programGuideManager.getProgramIndexAt(
                currentTime,
                (channelView as ChannelRow).id
            )
        else -1

        // si aucun programme actif, revient au debut
        if (activeProgramIndex < 0) {
            // No channel, or no program covering currentTime: the row starts from its first
            // program.
            rowGrid.layoutManager?.scrollToPosition(0)
        } 
        // sinon calcule le scroll a partir de la position relative du programme courant
        else if (channelView != null && (channelView as ChannelRow).id != null) {
            val programStartMillis = rowGrid.programGuideManager.getProgram(
                activeProgramIndex,
                (channelView as ChannelRow).id
            ).startsAtMillis
            val baseTimeMillis = rowGrid.programGuideManager.startTimeMillis
            // Despite the name, this value is in pixels: the program's start position minus the
            // current scroll. Example: start at 300 px, scroll 540 px gives -240, so the program's
            // first 240 px sit left of the visible edge.
            val relativeOffsetMillis = ScheduleHolder.convertMillisToPixel(baseTimeMillis, programStartMillis) - scrollOffsetPx
            val horizontalScrollPx = relativeOffsetMillis
            (rowGrid.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(activeProgramIndex, horizontalScrollPx)
            // enregistre le listener de layout de la grille
            rowGrid.getViewTreeObserver().addOnGlobalLayoutListener(rowGrid.layoutListener)
        }

        // met a jour le fond de la ligne de chaine selon l'etat de lecture
        val isCurrentChannel = (programGuideHolder as? Marker3)?.let {
            (it as EpgFragment).isChannelPlaying(holder.channelName)
        } ?: false
        val bgRes = if (isCurrentChannel)
            com.myapp.wave.R.drawable.programguide_channel_item_playing_background
        else
            com.myapp.wave.R.drawable.programguide_channel_item_background
        // Always set on bind, since a recycled holder may still carry the playing background.
        containerFrame.setBackgroundResource(bgRes)

        // notifie le listener de focus avec la vue actuellement focalisee
        val currentFocus = traversalHost.findFocus()
        // Reports the focus currently inside the row, or null if none, with no previous view.
        holder.focusListener.onGlobalFocusChanged(null, currentFocus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramGuideViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches item views itself.
        val itemView = inflater.inflate(viewType, parent, false)

        // recupere la grille imbriquee et lui associe le pool de vues recyclees
        val rowGrid = itemView.findViewById<ProgramGuideRowGridView>(
            com.myapp.wave.R.id.row
        )!!
        // Done once per holder, so every row grid draws program views from the pool capped in
        // init.
        rowGrid.setRecycledViewPool(viewPool)

        return ProgramGuideViewHolder(itemView)
    }

}
