/*
 * Sets the fragment's subtitle text, using an empty string for null and doing nothing when there
 * is no subtitle view.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment

class SetTextAction(private val fragment: EpgFragment, private val text: String?) {

    suspend fun run() {
        fragment.subtitleView?.text = text ?: ""
    }
}
