package app.billing

/**
 * The SDK's configuration (app id and API base), set by the first AuthAdapter that registers.
 */
object SdkState {
    /**
     * Volatile so a config set on one thread is seen by readers on others.
     */
    @Volatile
    var config: Config? = null
}
