package backend

import java.net.URL

/** An upload: the body goes to url as gzip JSON, with the API key when there is one. */
class HttpRequest(@JvmField val url: URL, @JvmField val body: Any?, @JvmField val apiKey: String?)
