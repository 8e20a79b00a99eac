/*
 * Hands values to the main-thread handler only while a shared pending reference is null, setting
 * it to TRUE first.
 */
package app.billing;

import android.os.Handler;

import flows.ValueFlow;
import runnables.SharedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public final class MainThreadPoster {
    public final ValueFlow flow;
    public final AtomicReference pending;

    public MainThreadPoster(ValueFlow valueFlow, AtomicReference atomicReference) {
        this.flow = valueFlow;
        this.pending = atomicReference;
    }

    // posts only when nothing is pending yet
    public final void dispatch(Object obj) {
        // A failed compare-and-set retries only if pending went back to null in the meantime;
        // otherwise the call returns without posting.
        do {
            if (this.pending.compareAndSet(null, Boolean.TRUE)) {
                ((Handler) Handlers.mainHandler.getValue()).post(new SharedRunnable(this, 7, obj));
                return;
            }
        } while (this.pending.get() == null);
    }
}
