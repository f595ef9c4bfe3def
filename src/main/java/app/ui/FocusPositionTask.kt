package app.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Tache differee pour positionner le focus de la navigation telecommande
 * sur un element specifique d'un RecyclerView, via son LayoutManager.
 *
 * @param layoutManager le LayoutManager du RecyclerView contenant l'item cible
 * @param position index de l'item sur lequel placer le focus
 * @param mode       variante selon l'appelant
 */
class FocusPositionTask(
    val layoutManager: RecyclerView.LayoutManager,
    val position: Int,
    val mode: Int
) : Runnable {

    override fun run() {
        // Every mode runs the same lookup and focus request; mode only selects the branch.
        when (mode) {
            // Mode 0 (VideoPlayerActivity_TV)
            0 -> {
                // recherche la vue a la position cible et demande le focus
                val targetView = layoutManager.findViewByPosition(position)
                // findViewByPosition returns null when the item is not laid out, for example when
                // scrolled off; the task then does nothing and does not retry.
                if (targetView != null) {
                    targetView.requestFocus()
                }
            }

            // Mode 1 (VideoPlayerActivity_TV)
            1 -> {
                // trouve la vue a la position cible et demande le focus
                val targetView = layoutManager.findViewByPosition(position)
                if (targetView != null) {
                    targetView.requestFocus()
                }
            }

            // Mode par defaut (CustomGroupManagementActivity)
            else -> {
                // meme logique de recherche de vue et demande de focus
                val targetView = layoutManager.findViewByPosition(position)
                if (targetView != null) {
                    targetView.requestFocus()
                }
            }
        }
    }

}
