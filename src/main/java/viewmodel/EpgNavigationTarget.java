/*
 * Value object holding a channel id, a group id and a playlist id. equals, hashCode and toString
 * each use all three fields, so two targets with equal ids behave as the same key in hash-based
 * collections.
 */
package viewmodel;

public final class EpgNavigationTarget {
    public final int targetChannelId;
    public final long targetGroupId;
    public final long targetPlaylistId;

    public EpgNavigationTarget(int i, long j, long j2) {
        this.targetChannelId = i;
        this.targetGroupId = j;
        this.targetPlaylistId = j2;
    }

    /**
     * Compares the ids directly; instanceof also returns false for null.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpgNavigationTarget)) {
            return false;
        }
        EpgNavigationTarget epgNavigationTarget = (EpgNavigationTarget) obj;
        if (this.targetChannelId != epgNavigationTarget.targetChannelId || this.targetGroupId != epgNavigationTarget.targetGroupId) {
            return false;
        }
        long j = this.targetPlaylistId;
        long j2 = epgNavigationTarget.targetPlaylistId;
        return j == j2;
    }

    public final int hashCode() {
        // Combines the fields with the usual multiplier of 31. The playlist id is folded by XORing
        // its high and low halves, which matches Long.hashCode. For example, channel 1, group 0
        // and playlist 0 give (1*31+0)*31+0 = 961.
        int b = (Integer.hashCode(this.targetChannelId) * 31 + Long.hashCode(this.targetGroupId)) * 31;
        long j = this.targetPlaylistId;
        return (int) (b + (j ^ (j >>> 32)));
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("EpgNavigationTarget(targetChannelId=");
        builder.append(this.targetChannelId);
        builder.append(", targetGroupId=");
        builder.append(this.targetGroupId);
        builder.append(", targetPlaylistId=");
        builder.append(this.targetPlaylistId);
        builder.append(')');
        return builder.toString();
    }
}
