package app.sdk

import app.billing.AccountClient

/**
 * The account client that the host activity registers at creation.
 */
object SdkRegistry {
    /**
     * Volatile so the client registered at creation is seen on every thread.
     */
    @Volatile
    var client: AccountClient? = null
}
