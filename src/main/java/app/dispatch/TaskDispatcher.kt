/*
 * One class serves several callback interfaces and casts target differently in each. onSuccess
 * hands its value to a ResultCallback, and execute runs one of four store or scheduling tasks
 * chosen by kind. sendRequest posts a gzipped JSON body for a TransportBackend, and
 * handlePurchases routes billing results for a BillingRepository. An instance works only through
 * the methods its target type matches. Kinds 8, 9 and 10 each run inside a transaction that
 * commits only if every step finished without throwing.
 */
package app.dispatch

import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.encoders.EncodingException

import format.Strings

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import app.billing.BillingRepository
import app.billing.SimpleOutcome
import app.billing.Failed
import app.billing.Success
import app.billing.acknowledgeAndSync

import backend.HttpRequest
import backend.HttpResponse
import backend.TransportBackend
import callbacks.ResultCallback
import json.JsonEncoderConfig
import json.JsonWriter
import metrics.MetricsSnapshot
import model.MetricsBuilder
import proto.LogResponse
import scheduling.MetricsUploader
import scheduling.Rescheduler
import storage.CursorReader
import storage.EventStore
import storage.StoreQuery

import kotlinx.coroutines.launch

import org.json.JSONObject

class TaskDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) : OnSuccessListener<Any?>, SynchronizationGuard.CriticalSection<Any?> {
    override fun onSuccess(value: Any?) {
        (target as ResultCallback).invoke(value)
    }
    /**
     * Kinds 8, 9 and 10 work on the event store directly; any other value reschedules transport
     * contexts.
     */
    override fun execute(): Any? {
        when (kind) {
            8 -> {
                val store = target as EventStore
                val updates = MetricsBuilder()
                updates.window = null
                updates.entries = ArrayList()
                updates.totals = null
                updates.namespace = ""
                val droppedPerSource = HashMap<String, Long>()
                val db = store.database()
                db.beginTransaction()
                try {
                    val rawQuery = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", emptyArray<String>())
                    val result = EventStore.useCursor(rawQuery, CursorReader(store, droppedPerSource, updates, 2)) as MetricsSnapshot
                    db.setTransactionSuccessful()
                    return result
                } finally {
                    db.endTransaction()
                }
            }
            9 -> {
                val store = target as EventStore
                // Rows older than maxAge expire: with now at 1,000,000 ms and maxAge at 600,000 ms
                // the cut-off is 400,000 ms, so a row stamped 399,999 is counted and then deleted.
                val cutOff = store.clock.now() - store.config.maxAge
                val db = store.database()
                db.beginTransaction()
                try {
                    // Expired rows are counted per transport and recorded as dropped for being too
                    // old before the delete runs, because afterwards those counts could no longer
                    // be read; the cursor is closed even if recording throws.
                    val cursorRes = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        arrayOf(cutOff.toString())
                    )
                    try {
                        while (cursorRes.moveToNext()) {
                            val count = cursorRes.getInt(0)
                            val transport = cursorRes.getString(1)
                            store.recordDropped(count, LogEventDropped.Reason.MESSAGE_TOO_OLD, transport)
                        }
                    } finally {
                        cursorRes.close()
                    }
                    val deletedRows = db.delete("events", "timestamp_ms < ?", arrayOf(cutOff.toString()))
                    db.setTransactionSuccessful()
                    // Returns how many rows the delete removed.
                    return deletedRows
                } finally {
                    db.endTransaction()
                }
            }
            10 -> {
                val store = (target as MetricsUploader).store
                val db = store.database()
                db.beginTransaction()
                try {
                    // Clearing the drop counts and stamping the upload time commit together, so
                    // neither change is kept without the other.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }
            else -> {
                val h = target as Rescheduler
                // Every transport context the store query returns is handed to the scheduler
                // again.
                for (info in h.store.runInTransaction(StoreQuery(0)) as Iterable<TransportContext>) {
                    h.scheduler.schedule(info, 1, false)
                }
                return null
            }
        }
    }
    @Throws(IOException::class)
    fun sendRequest(arg: Any?): HttpResponse? {
        val request = arg as HttpRequest
        val backend = target as TransportBackend
        val logTag = "TRuntime.CctTransportBackend"
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Making request to: %s", request.url))
        }
        // The connect timeout is 30 seconds and the read timeout comes from the backend. Redirects
        // are not followed here, so a 301, 302 or 307 comes back to the caller with its Location
        // parsed.
        val conn = request.url.openConnection() as HttpURLConnection
        conn.setConnectTimeout(30000)
        conn.setReadTimeout(backend.readTimeout)
        conn.setDoOutput(true)
        conn.setInstanceFollowRedirects(false)
        conn.setRequestMethod("POST")
        conn.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The body is written as JSON using the backend's encoder settings and gzip-compressed
            // to match the Content-Encoding header. The writer is flushed before the gzip stream
            // closes so no buffered text is lost, and closing writes the gzip trailer.
            conn.getOutputStream().use { out ->
                GZIPOutputStream(out).use { gzipOut ->
                    val writer = BufferedWriter(OutputStreamWriter(gzipOut))
                    val config = backend.dataEncoder.settings as JsonEncoderConfig
                    val jsonWriter = JsonWriter(writer, config.encoders, config.valueEncoders, config.defaultEncoder, config.ignoreNulls)
                    jsonWriter.add(request.body)
                    jsonWriter.finish()
                    jsonWriter.out.flush()
                }
            }
        } catch (e1: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e1)
            return HttpResponse(500, null, 0L)
        } catch (e2: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e2)
            return HttpResponse(500, null, 0L)
        } catch (e3: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e3)
            return HttpResponse(400, null, 0L)
        } catch (e4: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e4)
            return HttpResponse(400, null, 0L)
        }
        // Reading the status happens outside the try, so an IOException here reaches the caller as
        // the method declares.
        val code = conn.getResponseCode()
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Status Code: %d", code))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        if (code == 302 || code == 301 || code == 307) {
            val locStr = conn.getHeaderField("Location")
            return HttpResponse(code, URL(locStr), 0L)
        }
        // Any status other than 200 or the three redirects returns only the code, with no redirect
        // URL and a zero wait.
        if (code != 200) return HttpResponse(code, null, 0L)
        conn.getInputStream().use { inputStr ->
            var maybeDecomp: InputStream? = inputStr
            // The stream is decompressed only when the server marks the response as gzip; the
            // parsed nextRequestMillis becomes the response's wait value.
            if ("gzip" == conn.getHeaderField("Content-Encoding")) {
                maybeDecomp = GZIPInputStream(inputStr)
            }
            maybeDecomp.use { inUse ->
                return HttpResponse(code, null, LogResponse.parse(BufferedReader(InputStreamReader(inUse))).nextRequestMillis)
            }
        }
    }

    fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        val repo = target as BillingRepository
        // Any other code, or a null list, processes nothing.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // The pending callback is read and cleared on each pass, so it receives at most one
            // outcome; later purchases in the same list find it null unless something sets it
            // again.
            val cb = repo.pendingLaunch
            repo.pendingLaunch = null
            val record = BillingRepository.toPurchaseRecord(purchase)
            // A purchaseState of 4 marks a pending purchase; any other value, including a missing
            // key read as 1, takes the purchased path.
            val s = JSONObject(purchase.originalJson).optInt("purchaseState", 1)
            val stateOutcome = if (s == 4) 2 else 1
            when (if (stateOutcome == 1) 1 else if (stateOutcome == 2) 2 else 5) {
                1 -> {
                    // Acknowledgement and sync run asynchronously in the repository scope, and
                    // Success is reported at once without waiting for them.
                    repo.scope.launch { repo.acknowledgeAndSync(purchase, record) }
                    cb?.invoke(Success(record))
                }
                2 -> cb?.invoke(SimpleOutcome.PENDING)
                5 -> {
                    val code = if (JSONObject(purchase.originalJson).optInt("purchaseState", 1) == 4) 2 else 1
                    cb?.invoke(Failed(5, Strings.join(code, "unknown_state=")))
                }
            }
        }
    }
}
