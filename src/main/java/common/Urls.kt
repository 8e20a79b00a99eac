package common

object Urls {
    // Drops trailing slashes, so a path can be appended.
    @JvmStatic
    fun normalize(url: String): String = url.trimEnd('/')
}
