package com.google.firebase.perf.transport;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * The app's small task callbacks under the name its callers use (not part of Firebase), picked by
 * kind. 24 logs a failed cloud import. 25 ends the cloud export: the upload step yields the push's
 * own task, which it hands on, while a failed upload passes its failure through.
 */
public final class a_2 implements Continuation, OnFailureListener, OnSuccessListener, io.reactivex.rxjava3.functions.Consumer<Throwable> {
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
        if (kind == 17 || kind == 19) {
            Log.w("ConnectionMenuSlideFragment", "[QR CODE] Unable to remove the pairing entry", e);
            return;
        }
        Log.w("CloudPlaylistSyncCoord", "importToCurrentUser() failed", e);
    }

    /** Kinds 14 and 15: the error end of the onboarding's background content work, logged. */
    @Override
    public void accept(Throwable error) {
        Log.e("AppIntroActivity", "Content check failed", error);
    }

    /** Kinds 16 and 18: the onboarding's QR pairing entry was removed. */
    @Override
    public void onSuccess(Object result) {
        Log.d("ConnectionMenuSlideFragment", "[QR CODE] Pairing entry removed");
    }
}
