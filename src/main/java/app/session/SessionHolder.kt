package app.session

import app.billing.ValnofenSession

/**
 * Receives the outcome of a sign-in started from the sign-in sheet.
 */
interface SessionHolder {
    /**
     * Receives success with the session, or failure with its cause.
     */
    fun onResult(result: Result<ValnofenSession>)
}
