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
        AtomicReference atomicReference;
        // A failed swap with the slot back at null is retried. A non-null slot means a post is
        // already pending, and this call posts nothing.
        do {
            atomicReference = this.pending;
            if (atomicReference.compareAndSet(null, Boolean.TRUE)) {
                ((Handler) Handlers.mainHandler.getValue()).post(new SharedRunnable(this, 7, obj));
                return;
            }
        } while (atomicReference.get() == null);
    }
}
