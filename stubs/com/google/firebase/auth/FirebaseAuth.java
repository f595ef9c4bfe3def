// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served; the sign-in service is not rebuilt).
// Signing in with a credential signs in a local user at once, whose uid is derived from the credential's
// token, so the same Google account gets the same uid; nothing is checked with any server. State listeners
// are told on the main thread when they are added and when the user changes.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is empty"));
        }
        String seed = credential.provider + ":" + credential.token;
        FirebaseUser user = new FirebaseUser(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        synchronized (this) {
            currentUser = user;
            for (AuthStateListener listener : listeners) tell(listener);
        }
        return Tasks.forResult(() -> user);
    }

    private void tell(AuthStateListener listener) {
        mainHandler.post(() -> {
            boolean registered;
            synchronized (this) {
                registered = listeners.contains(listener);
            }
            if (registered) listener.onAuthStateChanged(this);
        });
    }
}
