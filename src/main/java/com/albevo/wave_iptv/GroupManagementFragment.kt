/*
 * Hosts GroupListFragment in the shared group settings layout, below the group management help
 * text. The hint is set on every view creation, but the child list is added only on a fresh start.
 */
package com.albevo.wave_iptv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.myapp.wave.R

/** The settings drawer's group management section: a hint above the live groups' GroupListFragment. */
class GroupManagementFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_group_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.groupSettingsHint)!!.setText(R.string.help_group_management)
        // After recreation, the child fragment manager restores the existing child, so adding it
        // again would place a second list. commitNow attaches the child before onViewCreated
        // returns.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.groupSettingsContainer, GroupListFragment()).commitNow()
        }
    }
}
