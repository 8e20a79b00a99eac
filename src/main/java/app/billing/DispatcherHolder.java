package app.billing;

public final class DispatcherHolder extends Result {
    /**
     * Two distinct instances; comparisons by identity can tell them apart.
     */
    public static final DispatcherHolder INSTANCE = new DispatcherHolder();
    public static final DispatcherHolder SECOND_INSTANCE = new DispatcherHolder();
}
