package app.dispatch

/**
 * The action of IndexedClickListener kind 1, given by whoever installs the listener.
 */
fun interface ClickAction {
    /**
     * A fun interface, so the installer can pass a lambda.
     */
    fun handleClick()
}
