// Parked part of app.ui.FocusChangeListener2: members whose targets are not in the build yet, verbatim.

// in: class body of FocusChangeListener2
            0 -> onGlobalFocusChanged(target as SearchPanel, newFocus)
            1 -> onGlobalFocusChanged(target as ProgramGuideGridView, newFocus)
            2 -> onGlobalFocusChanged(target as ProgramGuideViewHolder, newFocus)

// in: class body of FocusChangeListener2

    /**
     * When focus leaves the open panel's container, or becomes null, the panel collapses.
     */
    private fun onGlobalFocusChanged(searchPanel: SearchPanel, view: View?) {
        if (!searchPanel.isOpen) return
        var candidate = view
        while (candidate != null) {
            if (candidate === searchPanel.container) return
            val parent = candidate.parent
            candidate = if (parent is View) parent else null
        }
        searchPanel.collapse()
    }

    private fun onGlobalFocusChanged(gridView: ProgramGuideGridView, view: View?) {
        // A focus change the grid asked for itself skips updateFocus. pendingFocus is cleared
        // after every change, so it matches at most once.
        if (view !== gridView.pendingFocus) {
            gridView.updateFocus(view)
        }
        gridView.pendingFocus = null

        if (view != null) {
            var p = view.parent
            while (p != null) {
                if (p === gridView) {
                    gridView.focusedView = view
                    if (view is ProgramGuideItemView) {
                        val selectedView = gridView.selectedView
                        // The schedule is reported only when no view was selected or focus lands
                        // on that view. selectedView is cleared whenever focus enters the grid.
                        if (selectedView == null || selectedView == view) {
                            val schedule = view.schedule
                            val listener = gridView.scheduleListener
                            if (listener != null) {
                                (listener as ProgramGuideFragment).onScheduleSelected(schedule)
                            }
                            FrameRateClock.schedule = schedule
                        }
                    }
                    gridView.selectedView = null
                    return
                }
                p = p.parent
            }
        }
        // Focus outside the grid, or null, reports no schedule.
        val listener = gridView.scheduleListener
        if (listener != null) {
            (listener as ProgramGuideFragment).onScheduleSelected(null)
        }
    }

    private fun onGlobalFocusChanged(holder: ProgramGuideViewHolder, view: View?) {
        var ancestor = view
        var hasFocus = false
        while (ancestor != null) {
            // The climb stops at container. nameView is selected only when focus lies inside
            // rowGrid.
            if (ancestor == holder.rowGrid) {
                hasFocus = true
                break
            }
            if (ancestor == holder.container) break
            ancestor = ancestor.parent as? View
        }
        holder.nameView.isSelected = hasFocus
    }


// imports moved from the main part
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideItemView
