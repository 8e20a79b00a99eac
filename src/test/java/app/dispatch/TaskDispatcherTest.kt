/*
 * Runs TaskDispatcher over a real EventStore and transport backend. Some kinds work on the store:
 * expiring old events, reading and resetting dropped-event metrics, and scheduling uploads.
 * sendRequest posts through TransportBackend to a local HTTP server. The store reads the clock
 * from the test's now field, so the test moves time by assigning to it. Events are inserted
 * straight into the events table so their timestamps are exact.
 */
package app.dispatch

import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import backend.DataEncoder
import backend.HttpRequest
import backend.TransportBackend
import json.JsonEncoderConfig
import metrics.DroppedEvents
import metrics.MetricsSnapshot
import scheduling.MetricsUploader
import scheduling.Rescheduler
import storage.EventStore
import storage.StoreConfig

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private var now = 1_000_000L
    /**
     * With now at 1,000,000 and a retention of 600,000 ms, the cut-off is 400,000.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), null, { now }, StoreConfig(600_000L))

    private fun addEvent(transport: String, timestamp: Long) =
        store.database().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(transport, timestamp))

    /**
     * Kind 8 returns the current metrics as a MetricsSnapshot.
     */
    private fun metrics() = TaskDispatcher(8, store).execute() as MetricsSnapshot

    @Test
    fun eventStoreKinds() {
        for ((transport, timestamp) in listOf("a" to 100_000L, "a" to 500_000L, "b" to 300_000L, "b" to 400_000L, "c" to 900_000L)) {
            addEvent(transport, timestamp)
        }
        // Kind 9 removes events older than the cut-off (400,000 ms) and counts them per transport.
        assertEquals(2, TaskDispatcher(9, store).execute())
        var snapshot = metrics()
        assertEquals(listOf(DroppedEvents("a", Reason.MESSAGE_TOO_OLD, 1), DroppedEvents("b", Reason.MESSAGE_TOO_OLD, 1)),
            snapshot.entries.sortedBy { it.logSource })
        assertEquals(mapOf("a" to 1L, "b" to 1L), snapshot.totals)
        // No reset has happened yet, so the window both starts and ends at the current clock.
        assertEquals(1_000_000L..1_000_000L, snapshot.window)
        assertEquals(RuntimeEnvironment.getApplication().packageName, snapshot.namespace)

        // Kind 10 clears the counts and starts the next window now.
        now = 2_000_000L
        TaskDispatcher(10, MetricsUploader(store)).execute()
        now = 3_000_000L
        snapshot = metrics()
        assertEquals(emptyList<DroppedEvents>(), snapshot.entries)
        // The window now runs from the reset at 2,000,000 to the read at 3,000,000.
        assertEquals(2_000_000L..3_000_000L, snapshot.window)

        // Any other kind schedules one upload for each transport that has events.
        val scheduled = ArrayList<String>()
        val scheduler = object : WorkScheduler {
            // This two-argument overload fails the test if the dispatcher calls it.
            override fun schedule(context: TransportContext, attempt: Int) = throw AssertionError()
            override fun schedule(context: TransportContext, attempt: Int, force: Boolean) {
                scheduled.add("${context.backendName} $attempt $force")
            }
        }
        TaskDispatcher(0, Rescheduler(store, scheduler)).execute()
        // Each of the three transports that kept events gets attempt 1, not forced; the list is
        // sorted because the order is not fixed.
        assertEquals(listOf("a 1 false", "b 1 false", "c 1 false"), scheduled.sorted())
    }

    @Test
    fun sendRequestAnswers() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var received = ""
        server.createContext("/ok") { exchange ->
            received = GZIPInputStream(exchange.requestBody).reader().readText() + " " +
                exchange.requestHeaders.getFirst("X-Goog-Api-Key")
            // The reply is gzipped, so the client must unzip it to read nextRequestWaitMillis.
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(200, 0)
            GZIPOutputStream(exchange.responseBody).use { it.write("""{"other":[1],"nextRequestWaitMillis":"1234"}""".toByteArray()) }
        }
        server.createContext("/moved") { exchange ->
            exchange.responseHeaders.add("Location", "http://127.0.0.1/ok")
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.createContext("/fail") { exchange ->
            exchange.sendResponseHeaders(503, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val dispatcher = TaskDispatcher(0, TransportBackend(DataEncoder(JsonEncoderConfig(ignoreNulls = true)), 5000))
        fun send(path: String, body: Any?) = dispatcher.sendRequest(HttpRequest(URL(base + path), body, "key"))!!
        try {
            val ok = send("/ok", mapOf("events" to listOf(1, "two"), "none" to null))
            assertEquals(200, ok.code)
            assertEquals(1234L, ok.nextRequestMillis)
            // ignoreNulls drops the "none" entry; the body arrived gzipped and the key arrived in
            // the API-key header.
            assertEquals("""{"events":[1,"two"]} key""", received)
            val moved = send("/moved", emptyMap<String, Any>())
            assertEquals(302, moved.code)
            // The redirect is not followed; its target comes back as redirectUrl.
            assertEquals(URL("http://127.0.0.1/ok"), moved.redirectUrl)
            assertEquals(503, send("/fail", emptyMap<String, Any>()).code)
            // A body with no encoder is refused before anything is sent.
            assertEquals(400, send("/ok", Any()).code)
        } finally {
            server.stop(0)
        }
        // Binding a socket and closing it yields a port with nothing listening, and the failed
        // connection is answered as 500.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(500, dispatcher.sendRequest(HttpRequest(URL("http://127.0.0.1:$closedPort/"), emptyMap<String, Any>(), null))!!.code)
    }
}
