// Stand-in for the Box Android SDK's BoxFutureTask: a task whose completion is reported to listeners.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class BoxFutureTask<E> extends FutureTask<BoxResponse<E>> {
    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }

    private final List<OnCompletedListener<E>> mListeners = new ArrayList<>();

    public BoxFutureTask(Callable<BoxResponse<E>> callable) {
        super(callable);
    }

    /**
     * A listener added after completion is called at once, on the caller's thread.
     */
    public synchronized BoxFutureTask<E> addOnCompletedListener(OnCompletedListener<E> listener) {
        if (isDone())
            report(listener);
        else
            mListeners.add(listener);
        return this;
    }

    @Override
    protected synchronized void done() {
        for (OnCompletedListener<E> listener : mListeners)
            report(listener);
        mListeners.clear();
    }

    private void report(OnCompletedListener<E> listener) {
        BoxResponse<E> response;
        try {
            response = get();
        } catch (Exception e) {
            response = new BoxResponse<>(null, e);
        }
        listener.onCompleted(response);
    }
}
