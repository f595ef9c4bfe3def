package app.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

/**
 * Listener de focus pour l'animation du menu.
 * Déclenche l'animation dès que le focus entre OU sort du groupe de vues du menu.
 */
class MenuFocusListener(
    private val menuItems: List<View>,
    private val fragment: EpgFragment,
    private val anchorView: View,
    private val menuTexts: List<TextView>
) : View.OnFocusChangeListener {

    /**
     * Only a switch between "some item focused" and "no item focused" starts an animation.
     * isMenuExpanded records which of the two the menu is in.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Vérifier si l'un des enfants a le focus
        val hasFocusInChildren = menuItems.any { it.hasFocus() }

        // Menu verrouillé : si le focus a quitté le menu, le ramener sur menuChaines
        if (fragment.isMenuLocked) {
            // While the menu is locked, this returns before isMenuExpanded changes, so this
            // listener never starts the closing animation.
            if (!menuItems.any { it.hasFocus() }) {
                val bLock = fragment.requireView().findViewById<View>(R.id.menuChainesClickable)
                bLock?.requestFocus()
                return
            }
        }

        // Ignorer l'événement si l'animation est déjà en cours
        if (fragment.isMenuAnimating) {
            return
        }

        // Vérifier si l'état du focus a changé
        if (hasFocusInChildren == fragment.isMenuExpanded) {
            return
        }

        // Mettre à jour l'état du menu
        fragment.isMenuExpanded = hasFocusInChildren

        // Annuler toute animation précédente
        fragment.menuAnimator?.cancel()

        // Vider les animations existantes sur tous les éléments
        anchorView.clearAnimation()
        fragment.menuFab().clearAnimation()
        // Vider aussi les animations sur les textes
        menuTexts.forEach {
            it.clearAnimation()
            // clearAnimation does not stop ViewPropertyAnimator runs, so those are cancelled
            // separately.
            it.animate().cancel()
        }

        // Forcer la suppression des layers hardware
        anchorView.setLayerType(View.LAYER_TYPE_NONE, null)
        fragment.menuFab().setLayerType(View.LAYER_TYPE_NONE, null)

        if (hasFocusInChildren) {
            // Animation d'ouverture : préparer les textes
            menuTexts.forEach {
                it.visibility = View.VISIBLE
                // Texts start at alpha 0, so the fade-in begins from transparent even if they were
                // partly visible.
                it.alpha = 0f
            }
            // Utiliser AnimatorSet pour mieux contrôler les animations
            val animatorSet = AnimatorSet()
            // The width starts from the current width, so an open that follows a cancelled close
            // continues from where that close stopped. For example, 120 px grows to
            // expandedMenuWidth.
            val currentAnchorWidth = anchorView.width
            // Animateur de largeur
            val widthAnimator = ValueAnimator.ofInt(currentAnchorWidth, fragment.expandedMenuWidth).apply {
                duration = 150
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener { animator ->
                    val value = animator.animatedValue as Int
                    // Changing layoutParams.width has no effect until requestLayout, so each frame
                    // needs both.
                    anchorView.layoutParams.width = value
                    anchorView.requestLayout()
                }
            }
            // Animateur de translation du FAB (suit la fin du menu)
            val fabTranslationAnimator = ObjectAnimator.ofFloat(
                fragment.menuFab(),
                "translationX",
                fragment.menuFab().translationX,
                fragment.fabOpenTranslationX.toFloat()
            ).apply {
                duration = 150
                interpolator = DecelerateInterpolator(1.5f)
            }
            // Animations alpha en parallèle
            val alphaAnimators = menuTexts.map { text ->
                ObjectAnimator.ofFloat(text, "alpha", 0f, 1f).apply {
                    duration = 100
                    // Texts fade in from 50 ms to 150 ms, finishing together with the 150 ms width
                    // and FAB moves.
                    startDelay = 50
                    interpolator = LinearInterpolator()
                }
            }
            // Nettoyage complet si l'animation est interrompue
            fun cleanup() {
                // On cancel, the end state of opening is forced, so an interrupted open leaves the
                // menu fully open.
                anchorView.layoutParams.width = fragment.expandedMenuWidth
                anchorView.alpha = 1f
                anchorView.setLayerType(View.LAYER_TYPE_NONE, null)

                // Assurer que les textes sont visibles
                menuTexts.forEach {
                    it.visibility = View.VISIBLE
                    it.alpha = 1f
                }

                fragment.isMenuAnimating = false
                fragment.menuAnimator = null
            }
            animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    cleanup()
                }

                override fun onAnimationPause(animation: android.animation.Animator) {
                    // A paused set is resumed at once, so it continues on to end or cancel.
                    animation.resume()
                }
            })
            animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                // Android also calls onAnimationEnd after onAnimationCancel, so this runs for a
                // cancelled set too.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    fragment.isMenuAnimating = false
                    fragment.menuAnimator = null

                    // Forcer la largeur finale et remettre alpha à 1f (menu toujours opaque visuellement)
                    anchorView.layoutParams.width = fragment.expandedMenuWidth
                    anchorView.alpha = 1f
                    anchorView.setLayerType(View.LAYER_TYPE_NONE, null)

                    // S'assurer que les textes sont visibles
                    menuTexts.forEach {
                        it.visibility = View.VISIBLE
                        it.alpha = 1f
                    }
                }
            })
            // Jouer toutes les animations ensemble
            animatorSet.playTogether(listOf(widthAnimator, fabTranslationAnimator) + alphaAnimators)
            // Sauvegarder la référence
            fragment.menuAnimator = animatorSet
            // The set is stored on the fragment before start, so the next focus change can cancel
            // it.
            animatorSet.start()
        } else {
            // Animation de fermeture : masquer les textes progressivement puis réduire la largeur
            val animatorSet = AnimatorSet()
            // Animateur d'alpha pour les textes (disparition)
            val alphaAnimators = menuTexts.map { text ->
                ObjectAnimator.ofFloat(text, "alpha", text.alpha, 0f).apply {
                    duration = 80
                    interpolator = LinearInterpolator()
                    addListener(object : android.animation.AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: android.animation.Animator) {
                            // Each text is set to GONE when its own fade ends, not when the whole
                            // set ends.
                            text.visibility = View.GONE
                        }
                    })
                }
            }
            val currentAnchorWidth = anchorView.width
            // Animateur de largeur (commence après les alphas)
            val widthAnimator = ValueAnimator.ofInt(currentAnchorWidth, fragment.collapsedMenuWidth).apply {
                duration = 150
                // The 80 ms fades finish before the width and FAB moves, which run from 30 ms to
                // 180 ms, reach their middle.
                startDelay = 30
                interpolator = AccelerateInterpolator(1.5f)
                addUpdateListener { animator ->
                    val value = animator.animatedValue as Int
                    anchorView.layoutParams.width = value
                    anchorView.requestLayout()
                }
            }
            // Animateur de translation du FAB
            val fabTranslationAnimator = ObjectAnimator.ofFloat(
                fragment.menuFab(),
                "translationX",
                fragment.menuFab().translationX,
                0f  // Revient à la position initiale
            ).apply {
                duration = 150
                startDelay = 30
                interpolator = AccelerateInterpolator(1.5f)
            }

            // Nettoyage appelé si l'animation est annulée
            fun cleanupClosing() {
                anchorView.layoutParams.width = fragment.collapsedMenuWidth
                anchorView.setLayerType(View.LAYER_TYPE_NONE, null)

                menuTexts.forEach { it.visibility = View.GONE }

                fragment.isMenuAnimating = false
                fragment.menuAnimator = null
            }
            animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    cleanupClosing()
                }

                override fun onAnimationPause(animation: android.animation.Animator?) {
                    // Reprendre immédiatement si mise en pause inattendue
                    animation?.resume()
                }
            })
            animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    fragment.isMenuAnimating = false
                    fragment.menuAnimator = null
                    anchorView.layoutParams.width = fragment.collapsedMenuWidth
                    // The collapsed anchor stays opaque, like the open menu.
                    anchorView.alpha = 1f

                    anchorView.setLayerType(View.LAYER_TYPE_NONE, null)

                    menuTexts.forEach { it.visibility = View.GONE }
                }
            })
            // Jouer les alphas puis la largeur
            animatorSet.playTogether(alphaAnimators + listOf(widthAnimator, fabTranslationAnimator))
            // Sauvegarder la référence
            fragment.menuAnimator = animatorSet
            animatorSet.start()
        }
    }
}
