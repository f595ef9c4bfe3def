package app.ui

import rd.h_2

/** Clé d'une requête de préchargement avec sélection de date. */
data class PreloadRequestKey(
    val playlistId: Long,
    val groupId: Long,
    val date: h_2
)
