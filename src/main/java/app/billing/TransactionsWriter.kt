/*
 * Writes either a transactions array or an error message into a JSON object builder, selected by
 * an integer kind; payload holds the purchase list, and extra holds either the adapter or the
 * throwable. The list and active kinds write the same transactions field and differ only in the
 * constant the caller passes.
 */
package app.billing

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder

internal const val TRANSACTIONS_LIST = 0
internal const val ACTIVE_TRANSACTIONS = 1
internal const val TRANSACTION_ERROR = 2

internal class TransactionsWriter(
    private val payload: Any?,
    private val kind: Int,
    private val extra: Any?,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        when (kind) {
            TRANSACTIONS_LIST -> {
                @Suppress("UNCHECKED_CAST")
                val transactions = payload as List<ValnofenPurchaseInfo>
                val adapter = extra as BillingAdapter
                builder.put(
                    "transactions",
                    JsonArray(transactions.map { adapter.transactionJson(it) }),
                )
            }
            ACTIVE_TRANSACTIONS -> {
                @Suppress("UNCHECKED_CAST")
                val transactions = payload as List<ValnofenPurchaseInfo>
                val adapter = extra as BillingAdapter
                builder.put(
                    "transactions",
                    JsonArray(transactions.map { adapter.transactionJson(it) }),
                )
            }
            else -> {
                val throwable = extra as Throwable
                // Known exception types map to fixed strings: for example, a ServerException with
                // status 500 and detail x gives server_500:x; other throwables use their message,
                // or the word exception when the message is null.
                val message = when (throwable) {
                    is SdkNotConfiguredException -> "not_configured"
                    is ServerException -> "server_${throwable.status}:${throwable.detail}"
                    is DecodeException -> "decode:${throwable.encodedValue}"
                    else -> throwable.message ?: "exception"
                }
                builder.putString("error", message)
            }
        }
    }
}
