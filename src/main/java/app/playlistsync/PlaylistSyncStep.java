/*
 * Turns the outcome of a remote playlist callable into the next step for the repository. Kind 0
 * handles a pull result and any other kind handles a push result. On success, both wrap the
 * finished task and userId in a PlaylistSyncTask and run it on the repository's executor, held in
 * field e. On failure, both log a warning.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.t_2;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutorService;

public final class PlaylistSyncStep implements Continuation {
    // 0 handles the pull result, any other value the push result
    public final int kind;
    public final t_2 repository;
    public final long userId;

    public PlaylistSyncStep(t_2 repository, long userId, int kind) {
        this.kind = kind;
        this.repository = repository;
        this.userId = userId;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) throws Exception {
        Task task2;
        // Only 0 selects the pull branch; every other value, not just 1, takes the push branch.
        switch (this.kind) {
            case 0:
                t_2 repository2 = this.repository;
                repository2.getClass();
                if (!task.isSuccessful()) {
                    Log.w("PlaylistSyncRemoteRepo", "pullPlaylists() failed", task.getException());
                    Exception exception = task.getException();
                    // A pull failure is returned as a failed task, and a missing exception is
                    // replaced with "pull failed".
                    Exception pullFailure =
                        exception == null ? new IllegalStateException("pull failed") : exception;
                    task2 = Tasks.forException(pullFailure);
                } else {
                    PlaylistSyncTask importTask =
                        new PlaylistSyncTask(repository2, task, this.userId, 1);
                    task2 = Tasks.call((ExecutorService) repository2.e, importTask);
                }
                return task2;
            default:
                t_2 repository3 = this.repository;
                repository3.getClass();
                if (!task.isSuccessful()) {
                    Log.w("PlaylistSyncRemoteRepo", "pushPlaylists() failed", task.getException());
                    // A push failure is thrown instead, which the Continuation contract turns into
                    // a failed resulting task.
                    throw task.getException();
                }
                PlaylistSyncTask pushTask =
                    new PlaylistSyncTask(repository3, task, this.userId, 0);
                return Tasks.call((ExecutorService) repository3.e, pushTask);
        }
    }
}
