package app.billing;

import lambdas.SharedLambda;
import lazy.LazyValue;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Handlers {
    /**
     * Shared between threads; ConcurrentHashMap accepts no null keys or values.
     */
    public static final ConcurrentHashMap callbacks = new ConcurrentHashMap();
    // lazily created Handler used for posting
    public static final LazyValue mainHandler = new LazyValue(new SharedLambda(8));
}
