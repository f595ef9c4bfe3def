package syncservice;

/**
 * The playlist sync service: the merger that applies a pulled payload and the snapshot that
 * builds the one pushed.
 */
public final class RepositoryHolder {
    public final Object merger;
    public final Object snapshotHolder;

    public RepositoryHolder(Object merger, Object snapshotHolder) {
        this.merger = merger;
        this.snapshotHolder = snapshotHolder;
    }
}
