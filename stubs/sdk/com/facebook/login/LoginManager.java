// Stand-in for the Facebook SDK's LoginManager: every login succeeds for the one stand-in user, reported on the main looper.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static final String TOKEN = "standin-facebook-token-1000001";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The last callback registered gets the login results. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    /** The new token carries the permissions asked for plus those granted before, as a real re-login does. */
    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<String>(permissions);
        if (currentToken != null) {
            granted.addAll(currentToken.getPermissions());
        }
        currentToken = new AccessToken(TOKEN, granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        final LoginResult result = new LoginResult(currentToken);
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
