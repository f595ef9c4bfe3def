/*
 * Hosts EpgFragment in a single container and forwards navigation requests from launch or new
 * intents into NavigationViewModel. Intents are handled before the fragment is added. On destroy
 * it clears the "db_in_use_by_ui" preference flag unless an update is still running. A held BACK
 * key is sent to the fragment's exit handling.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.viewModels
import androidx.core.content.edit
import com.myapp.wave.R
import com.albevo.wave_iptv.viewmodels.NavigationViewModel
import db.UpdateRepository

class MainActivity2 : BaseActivity() {

    // ViewModel scoped to the activity
    private val navigationViewModel: NavigationViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        handleIntent(intent)
        // After a restore, FragmentManager rebuilds the fragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) { // Évite de recréer le fragment lors d'une restauration
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, EpgFragment())
                .commit()
        }
    }

    override fun onDestroy() {
        // The flag is cleared only when the update state reports no update running; otherwise it
        // keeps its current value.
        super.onDestroy()


        // Si aucune mise à jour n'est en cours, libérer la référence
        if (!UpdateRepository.getInstance(applicationContext).updateManager.updateState.value.isUpdating) {
            getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit {
                putBoolean("db_in_use_by_ui", false)
            }
            android.util.Log.d("MainActivity2", "Libération de la référence à la base de données")
        } else {
            android.util.Log.d("MainActivity2", "Mise à jour en cours - conservation de la base de données")
        }
    }

    /** A long BACK (repeated key) offers the guide's exit dialog. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // repeatCount is 0 on the first press, so a short press goes to super. Only the
        // auto-repeat of a held key reaches the fragment, and its BACK is consumed even if no
        // EpgFragment is found.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount >= 1) {
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? EpgFragment)?.onDoubleBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * setIntent makes later getIntent calls return this newest intent rather than the launch one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Synchroniser l'intent de l'activité avec le nouvel intent
        setIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        // A null intent or any other value does nothing.
        if (intent?.getStringExtra("navigateTo") == "epg") {
            Log.d("MainActivity2", "handleIntent: Reçu instruction de naviguer vers EPG.")
            // Missing ids default to -1 and are passed to the view model unchanged.
            val channelId = intent.getIntExtra("targetChannelId", -1)
            val groupId = intent.getLongExtra("targetGroupId", -1L)
            val playlistId = intent.getLongExtra("targetPlaylistId", -1L)

            Log.d("MainActivity2", "handleIntent: IDs cibles reçus - Channel=$channelId, Group=$groupId, Playlist=$playlistId")

            navigationViewModel.setEpgTarget(channelId, groupId, playlistId)
        }
    }
}
