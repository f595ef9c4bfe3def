/*
 * Carries the remote mapping parsed from a push result; null when none is parsed.
 */
package app.playlistsync;

import java.util.HashMap;

public final class RemoteMappingHolder {
    public HashMap remoteMapping;
}
