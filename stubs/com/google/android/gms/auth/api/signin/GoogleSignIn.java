// Stand-in for Google Sign-In: the system account chooser's pick (extra KEY_ACCOUNT_NAME) signs in, in memory, until signOut.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

public final class GoogleSignIn {
    static volatile GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount given = data == null ? null : data.getParcelableExtra("googleSignInAccount"); // a result may carry the account itself
        if (given != null) return Tasks.forResult(account = given);
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(email)) return Tasks.forException(new ApiException(new Status(12501))); // SIGN_IN_CANCELLED
        // The id comes only from the email, so the same email always gives the same id and token;
        // Google Sign-In gets a signed ID token from Google's servers instead.
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        // zaa is the public factory of the real GoogleSignInAccount: id, idToken, email, display name,
        // given and family name, photo, expiry, obfuscated id, scopes.
        account = GoogleSignInAccount.zaa(id, id + ":" + email, email, email, null, null, null, 0L, id, new HashSet<Scope>());
        return Tasks.forResult(account);
    }
}
