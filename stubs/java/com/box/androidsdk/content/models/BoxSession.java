// Stand-in for the Box Android SDK's BoxSession: the sign-in state of one Box account.
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.Intent;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.auth.OAuthActivity;
import com.box.androidsdk.content.requests.BoxResponse;

/**
 * The session is authenticated only when the OAuth step completes. That step needs the Box server,
 * which cannot be reached here, so the sign-in screen ends in a failure and getUser() stays null.
 */
public class BoxSession {
    private final Context mContext;
    private volatile BoxUser mUser;
    private volatile BoxAuthentication.AuthListener mAuthListener;

    public BoxSession(Context context) {
        mContext = context.getApplicationContext();
    }

    public BoxUser getUser() {
        return mUser;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        mAuthListener = listener;
    }

    /**
     * Opens the sign-in screen; the outcome arrives on the main thread when the user leaves it.
     */
    public void authenticate() {
        OAuthActivity.sOnLeft = () -> {
            BoxAuthentication.AuthListener listener = mAuthListener;
            if (listener != null)
                listener.onAuthFailure(new BoxAuthentication.BoxAuthenticationInfo(),
                        new BoxException("Box sign-in did not complete: the server cannot be reached"));
        };
        mContext.startActivity(new Intent(mContext, OAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Nothing is held on a server, so the task only forgets the user and is done when returned.
     */
    public BoxFutureTask<BoxSession> logout() {
        BoxFutureTask<BoxSession> task = new BoxFutureTask<>(() -> {
            mUser = null;
            return new BoxResponse<>(this, null);
        });
        task.run();
        return task;
    }
}
