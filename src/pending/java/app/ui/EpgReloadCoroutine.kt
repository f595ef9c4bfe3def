package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * Recharge le programme donné dans le fragment EPG.
 */
suspend fun EpgReloadCoroutine(
    fragment: EpgFragment,
    program: fa.ir
) {
    // This only forwards to the fragment's static reload and keeps no state.
    EpgFragment.reloadProgram(fragment, program)
}
