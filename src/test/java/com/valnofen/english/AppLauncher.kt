package com.valnofen.english

import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric against the stub vendor server (stubs/server), its
 * server URL setting pointing there. Reads one bridge message a line from standard input, hands
 * each to `AppShellAndroid.postMessage` as the page would, and prints every callback and event
 * script the shell sends back to the page, until the input ends and the answers are in.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        val app = AppHarness.start()
        val lines = LinkedBlockingQueue<String>()
        val reader = Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }.apply { isDaemon = true; start() }
        var printed = 0
        val ids = mutableListOf<String>()
        fun flush() {
            val scripts = app.scripts
            while (printed < scripts.size) println(scripts[printed++])
            System.out.flush()
        }
        while (true) {
            val line = lines.poll()
            if (line == EOF) break
            if (line == null) {
                app.waitUntil(5) { false }
            } else if (line.isNotBlank()) {
                ID.find(line)?.let { ids.add(it.groupValues[1]) }
                app.send(line)
            }
            flush()
        }
        // The input has ended: wait for the answers still due (at most a minute), then a quiet spell.
        app.waitUntil(60_000) { ids.all { id -> app.scripts.any { it.contains("_callback(\"$id\"") } } }
        app.idle(500)
        flush()
        reader.join(100)
    }

    companion object {
        private const val EOF = "\u0000EOF"
        private val ID = Regex(""""callbackId"\s*:\s*"([^"]*)"""")

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
