/*
 * Server error whose status, code and detail also form its message.
 */
package app.billing

data class ServerException(val status: Int, val code: String, val detail: String) : SdkException("server $status / $code / $detail")
