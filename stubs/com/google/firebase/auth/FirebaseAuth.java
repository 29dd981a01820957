// Stand-in for Firebase Auth: a Google credential from the sign-in stand-in signs in at once; the user stays in memory until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public String getUid() {
        FirebaseUser current = user;
        return current == null ? null : current.getUid();
    }

    public void signOut() {
        user = null;
    }

    /** The ID token of the sign-in stand-in is "<account id>:<email>"; the account id becomes the uid. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        int colon = token == null ? -1 : token.indexOf(':');
        if (colon <= 0) return Tasks.forException(new FirebaseException("Invalid Google ID token"));
        user = new FirebaseUser(token.substring(0, colon), token.substring(colon + 1));
        return Tasks.forResult(new AuthResult() {
        });
    }
}
