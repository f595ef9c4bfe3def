package com.google.firebase.perf.transport;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

/**
 * The app's small task callbacks under the name its callers use (not part of Firebase), picked by
 * kind. 24 logs a failed cloud import. 25 ends the cloud export: the upload step yields the push's
 * own task, which it hands on, while a failed upload passes its failure through.
 */
public final class a_2 implements Continuation, OnFailureListener, io.reactivex.rxjava3.functions.Consumer<Throwable> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object then(Task task) {
        if (!task.isSuccessful()) {
            Log.w("CloudPlaylistSyncCoord", "exportCurrentUser() failed", task.getException());
            return task;
        }
        Log.d("CloudPlaylistSyncCoord", "exportCurrentUser() payload built, push sent");
        return task.getResult();
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("CloudPlaylistSyncCoord", "importToCurrentUser() failed", e);
    }

    /** Kinds 14 and 15: the error end of the onboarding's background content work, logged. */
    @Override
    public void accept(Throwable error) {
        Log.e("AppIntroActivity", "Content check failed", error);
    }
}
