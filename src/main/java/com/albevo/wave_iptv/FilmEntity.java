/*
 * Plain data holder for one film row, keyed by id, userId and playlistId. It carries display text,
 * the stream URL and extension, grouping, and watch state. Two fields start filled: groupe
 * defaults to "Autres" and dateAjout to the creation time in epoch milliseconds.
 */
package com.albevo.wave_iptv;

/**
 * One film of a user's playlist: a row of the films table, keyed by (id, userId, playlistId).
 */
public class FilmEntity {
    public int id;
    public long userId;
    public long playlistId;
    public int idGroupe;
    public String nom;
    public String urlStream;
    public String logoUrl;
    public String description;
    public String note;
    public String groupe = "Autres";
    public String categoryId;
    public String type;
    public String tvgId;
    public String qualite;
    public String langue;
    /**
     * This is boxed so it can be null; groupId can be null too.
     */
    public Integer annee;
    public String backdropUrl;
    public String realisateur;
    public String acteurs;
    public String genres;
    public String duree;
    public String dateSortie;
    public String trailerUrl;
    public long dateAjout = System.currentTimeMillis();
    public String extension;
    public long filmProgress;
    public long filmDuration;
    public boolean isWatched;
    public int groupOrder;
    public Long groupId;
}
