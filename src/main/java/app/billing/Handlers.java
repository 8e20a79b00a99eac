/*
 * Static shared state: a thread-safe callbacks map and the lazily built handler that
 * MainThreadPoster posts through.
 */
package app.billing;

import lambdas.SharedLambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Handlers {
    public static final ConcurrentHashMap callbacks = new ConcurrentHashMap();
    // lazily created Handler used for posting
    public static final Lazy mainHandler = LazyKt.lazy(new SharedLambda(8));
}
