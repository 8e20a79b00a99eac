package format

object Strings {
    /**
     * Joins the parts with no separator, e.g. concat("a", "b", "c") is "abc".
     */
    @JvmStatic
    fun concat(vararg parts: String): String = parts.joinToString("")

    // The prefix followed by the value's text, e.g. join(2, "unknown_state=") is "unknown_state=2".
    @JvmStatic
    fun join(value: Any?, prefix: String): String = prefix + value
}
