/*
 * Runs one of several follow-up actions on an EpgFragment, chosen by kind when the runnable
 * executes. Kind 1 refreshes only while the fragment is attached with a live view. Kind 2 reloads
 * the grid and chains kind 0. Kinds 0 and 3 and the default branch also clear isNavigationLocked
 * when flag is false.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment
import org.threeten.bp.LocalDate

/** Deferred [EpgFragment] action selected by [kind]. */
class EpgFragmentRunnable : Runnable {
    val kind: Int
    val fragment: EpgFragment
    val flag: Boolean

    constructor(i: Int, fragment: EpgFragment, flag: Boolean) {
        this.kind = i
        this.fragment = fragment
        this.flag = flag
    }

    override fun run() {
        val epg = this.fragment
        val isEpgData = this.flag
        when (this.kind) {
            0 -> {
                epg.isReloading = false
                if (!isEpgData) {
                    epg.isNavigationLocked = false
                }
            }

            1 -> {
                if (epg.isAdded && !epg.isDetached && !epg.isViewDestroyed) {
                    epg.refreshEpg(isEpgData)
                }
            }

            2 -> {
                epg.reloadGrid()
                val view = epg.view
                // 600 ms after the reload, kind 0 clears isReloading; nothing is posted if the
                // view is gone.
                view?.postDelayed(EpgFragmentRunnable(0, epg, isEpgData), 600L)
            }

            3 -> {
                if (epg.selectedDate == LocalDate.now()) {
                    val view = epg.view
                    view?.postDelayed(EpgFragmentTask(4, epg), 200L)
                } else {
                    val dateSelector = epg.dateSelectorView
                    dateSelector?.requestFocus()
                }

                if (!isEpgData) {
                    epg.isNavigationLocked = false
                }
            }

            else -> {
                epg.focusCurrentProgram()
                if (!isEpgData) {
                    epg.isNavigationLocked = false
                }
            }
        }
    }
}
