package common

import com.google.android.datatransport.runtime.logging.Logging

/** The transport runtime's logging, under the "TRuntime." tag prefix. */
object Logger {
    fun error(tag: String, message: String, e: Throwable) = Logging.e(tag, message, e)

    fun debug(tag: String, message: String, arg: Any?) = Logging.d(tag, message, arg)
}
