/*
 * Drives the playlist export and import steps for one sync session by plugging into Play services
 * Task chains. As a Continuation on a task that yields the active user id, it rejects a failed
 * task or an id of -1, runs a PlaylistSyncTask on the coordinator's executor, and then continues
 * with a status step. As a SuccessContinuation given that id, it calls the "pullPlaylists"
 * Firebase callable with the session id. It then parses the reply through PlaylistSyncStep, runs
 * an import step and attaches a failure listener.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.t_2;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * One instance can fill either role: the Task method it is handed to decides which then runs.
 */
public final class CloudSyncCoordinator implements Continuation, SuccessContinuation {
    public final CloudPlaylistSync coordinator;
    public final String sessionId;

    public CloudSyncCoordinator(CloudPlaylistSync coordinator, String sessionId) {
        this.coordinator = coordinator;
        this.sessionId = sessionId;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) {
        CloudPlaylistSync coordinator = this.coordinator;
        coordinator.getClass();
        // A task that failed with no exception, such as a cancelled one, still yields a failed
        // task, using an IllegalStateException.
        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            Log.w("CloudPlaylistSyncCoord", "exportCurrentUser() unable to resolve user", exception);
            Exception fallback = exception != null ? exception : new IllegalStateException("No active user for export");
            return Tasks.forException(fallback);
        }
        long userId = ((Long) task.getResult()).longValue();
        // -1 marks "no active user"; it fails with the same message as the null-exception case
        // above, so callers cannot tell them apart by message.
        if (userId == -1) {
            Log.w("CloudPlaylistSyncCoord", "Aucun user actif, export ignoré");
            return Tasks.forException(new IllegalStateException("No active user for export"));
        }
        String sessionId = this.sessionId;
        Log.d("CloudPlaylistSyncCoord", "exportCurrentUser() start sessionId=" + sessionId + " userId=" + userId);
        PlaylistSyncTask syncTask =
            new PlaylistSyncTask(coordinator, sessionId, userId, 2);
        // The returned task completes with syncTask's result, or fails with its exception, once
        // the executor has run it.
        Task uploadTask =
            Tasks.call(coordinator.executor, syncTask);
        com.google.firebase.perf.transport.a_2 exportStatus =
            new com.google.firebase.perf.transport.a_2(25);
        return uploadTask.continueWithTask(exportStatus);
    }

    @Override // com.google.android.gms.tasks.SuccessContinuation
    public Task then(Object obj) {
        Task forException;
        Long activeUserId = (Long) obj;
        CloudPlaylistSync coordinator = this.coordinator;
        coordinator.getClass();
        // Only an id other than -1 starts a pull; -1 falls through to a failed task.
        if (activeUserId.longValue() != -1) {
            String sessionId = this.sessionId;
            Log.d("CloudPlaylistSyncCoord", "importToCurrentUser() start sessionId=" + sessionId + " userId=" + activeUserId);
            long userId = activeUserId.longValue();
            t_2 repository = coordinator.remoteRepo;
            repository.getClass();
            Log.d("PlaylistSyncRemoteRepo", "pullPlaylists() start sessionId=" + sessionId + " targetUserId=" + userId);
            // The callable payload carries only the session id; the target user id stays local and
            // travels through PlaylistSyncStep instead.
            HashMap<String, Object> data = new HashMap<>();
            data.put("sessionId", sessionId);
            FirebaseFunctions functions = (FirebaseFunctions) repository.b;
            com.google.firebase.functions.HttpsCallableReference callable =
                functions.getHttpsCallable("pullPlaylists");
            PlaylistSyncStep callStep =
                new PlaylistSyncStep(repository, userId, 0);
            Task<HttpsCallableResult> callTask =
                callable.call(data);
            // continueWithTask runs callStep whether the call succeeded or failed, so
            // PlaylistSyncStep decides how a failed call is reported.
            Task<Object> parsedTask =
                callTask.continueWithTask(callStep);
            androidx.media3.exoplayer.analytics.a_2 importStatus =
                new androidx.media3.exoplayer.analytics.a_2(
                    coordinator, activeUserId, 28);
            Task<Object> importTask =
                parsedTask.onSuccessTask(importStatus);
            com.google.firebase.perf.transport.a_2 logImportFailure =
                new com.google.firebase.perf.transport.a_2(24);
            // addOnFailureListener returns the same task, so the caller gets importTask with
            // logging attached.
            return importTask.addOnFailureListener(logImportFailure);
        }
        Log.w("CloudPlaylistSyncCoord", "Aucun user actif, import ignoré");
        forException = Tasks.forException(new IllegalStateException("No active user for import"));
        return forException;
    }
}
