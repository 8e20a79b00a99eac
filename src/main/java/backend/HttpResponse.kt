package backend

import java.net.URL

/** The answer to an upload: its status, where a redirect points, and when to send the next one. */
class HttpResponse(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestMillis: Long)
