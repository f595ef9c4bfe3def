package syncrepo;

/**
 * The playlist sync's local store: the mapping of local playlists to their remote uuids.
 */
public final class RefreshListener {
    public final Object mappingDao;

    public RefreshListener(Object mappingDao) {
        this.mappingDao = mappingDao;
    }
}
