package adapters;

/**
 * Reçoit la sélection d'un avatar.
 */
public interface AvatarSelectionListener {
    /**
     * Appelé lorsqu'un avatar est sélectionné par l'utilisateur.
     * @param position La position de l'avatar sélectionné.
     */
    void onAvatarSelected(int position);
}
