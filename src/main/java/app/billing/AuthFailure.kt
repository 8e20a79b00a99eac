package app.billing

/**
 * A sign-in that did not yield a session: no token in the callback, or the server refused it.
 */
class AuthFailure(message: String) : Exception(message)
