package com.valnofen.appshell.adapters

import A.f_2
import B3.D_2
import B3.e_2
import B3.l_2
import B3.m_2
import B3.y_2
import V0.g
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import app.intent.c_2
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.bool
import com.valnofen.appshell.int
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Bridges `SpeechRecognizer` to the JS bridge under the `speech` adapter.
 * On-device recognition needs API 31+; audio-file transcription (`audioFileUrl`,
 * `EXTRA_AUDIO_SOURCE`) needs API 33+, and older devices get `audio_file_unsupported`.
 *
 * Recognition work runs on the main-thread `Handler`; results reach JS through the
 * handler callback and `speech.*` events.
 *
 * The microphone permission is requested through a process-wide launcher set via
 * [installPermissionLauncher]; results come back through [deliverPermissionResult].
 * Overlapping requests share a single launch.
 */
class SpeechAdapter : ShellAdapter {

    private var bridge: JSBridge? = null
    private var session: Session? = null
    private val main = Handler(Looper.getMainLooper())

    override fun register(bridge: JSBridge) {
        this.bridge = bridge
        val ctx = bridge.applicationContext

        bridge.registerHandler("speech", "isAvailable") { params, cb ->
            val localeParam = params.string("locale") ?: params.string("language")
            val available = android.speech.SpeechRecognizer.isRecognitionAvailable(ctx)
            val onDevice = available &&
                    android.os.Build.VERSION.SDK_INT >= 31 &&
                    android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
            cb(jsonObj {
                g.a(this, "available", available)
                g.a(this, "onDevice", onDevice)
                g.c("locale", localeParam ?: Locale.getDefault().toLanguageTag(), this)
                if (!available) g.c("reason", "not_available", this)
            })
        }

        bridge.registerHandler("speech", "permissionStatus") { _, cb ->
            cb(permissionStatus(ctx))
        }

        bridge.registerHandler("speech", "requestPermission") { _, cb ->
            requestMic(ctx) { _ ->
                cb(permissionStatus(ctx))
            }
        }

        bridge.registerHandler("speech", "supportedLocales") { _, cb ->
            // Reports only the device's default locale.
            cb(jsonObj {
                b("locales", e_2(listOf(m_2.a(Locale.getDefault().toLanguageTag()))))
            })
        }

        bridge.registerHandler("speech", "recognize") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.ONE_SHOT, cb)
        }

        bridge.registerHandler("speech", "startStream") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.STREAM, cb)
        }
        bridge.registerHandler("speech", "start") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.STREAM, cb)
        }

        bridge.registerHandler("speech", "stop") { params, cb ->
            val sessionId = params.string("sessionId")
            main.post { stopSession(sessionId, cb) }
        }

        bridge.registerHandler("speech", "cancel") { params, cb ->
            val sessionId = params.string("sessionId")
            main.post { cancelSession(sessionId, cb) }
        }
    }

    /** Cancels any live session and tears down the recognizer. */
    override fun teardown() {
        main.post { cleanup(sendErrorEvent = false) }
    }

    // ---- Permission ----

    private fun permissionStatus(context: Context): y_2 = jsonObj {
        val mic = if (hasMicPermission(context)) "granted" else "undetermined"
        // Recognizer availability is reported as the speech status.
        val speech = if (android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            "granted"
        } else {
            "denied"
        }
        g.c("mic", mic, this)
        g.c("speech", speech, this)
    }

    private fun hasMicPermission(context: Context): Boolean =
        f_2.a(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun requestMic(context: Context, callback: (Boolean) -> Unit) {
        if (hasMicPermission(context)) {
            callback(true)
            return
        }
        val launcher = micPermissionLauncher
        if (launcher == null) {
            callback(false)
            return
        }
        val shouldLaunch: Boolean
        synchronized(pendingMicCallbacks) {
            pendingMicCallbacks.add(callback)
            shouldLaunch = pendingMicCallbacks.size == 1
        }
        if (shouldLaunch) {
            try {
                launcher.a(Manifest.permission.RECORD_AUDIO)
            } catch (_: Exception) {
                drainPendingCallbacks(false)
            }
        }
    }

    private fun ensureMicThenStart(
        context: Context,
        params: y_2,
        mode: Mode,
        callback: (l_2) -> Unit,
    ) {
        // Audio-file flows do not need the mic; everything else does.
        val needsMic = params.string("audioFileUrl") == null
        if (needsMic && !hasMicPermission(context)) {
            requestMic(context) { granted ->
                if (granted) {
                    main.post { startSession(context, params, mode, callback) }
                } else {
                    callback(jsonObj { g.c("error", "microphone_not_authorized", this) })
                }
            }
            return
        }
        main.post { startSession(context, params, mode, callback) }
    }

    // ---- Session lifecycle ----

    private fun startSession(
        context: Context,
        params: y_2,
        mode: Mode,
        callback: (l_2) -> Unit,
    ) {
        if (session != null) {
            callback(jsonObj { g.c("error", "already_listening", this) })
            return
        }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            callback(jsonObj { g.c("error", "recognizer_unavailable", this) })
            return
        }

        val locale = params.string("locale") ?: params.string("language") ?: Locale.getDefault().toLanguageTag()
        val partialResults = params.bool("partialResults") ?: true
        val contextualStrings = (params["contextualStrings"] as? e_2)?.mapNotNull {
            (it as? D_2)?.let { primitive -> m_2.d(primitive) }
        } ?: emptyList()
        val requireOnDevice = params.bool("requireOnDevice") ?: false
        val preferOffline = params.bool("preferOffline") ?: false
        val maxDurationMs = params.int("maxDurationMs") ?: 60_000
        val taskHint = params.string("taskHint") ?: "unspecified"
        val audioFileUrl = params.string("audioFileUrl")
        val audioLevels = params.bool("audioLevels") ?: false
        val sessionId = params.string("sessionId") ?: UUID.randomUUID().toString()

        if (audioFileUrl != null && android.os.Build.VERSION.SDK_INT < 33) {
            callback(jsonObj {
                g.c("error", "audio_file_unsupported", this)
                g.c("code", "needs_api_33", this)
            })
            return
        }
        if (requireOnDevice &&
            (android.os.Build.VERSION.SDK_INT < 31 ||
                    !android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
        ) {
            callback(jsonObj { g.c("error", "on_device_unavailable", this) })
            return
        }

        val recognizer = try {
            if (requireOnDevice && android.os.Build.VERSION.SDK_INT >= 31) {
                android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                android.speech.SpeechRecognizer.createSpeechRecognizer(context)
            }
        } catch (e: Exception) {
            callback(jsonObj {
                g.c("error", "create_failed", this)
                g.c("code", e.message ?: "", this)
            })
            return
        }

        val active = Session(
            id = sessionId,
            mode = mode,
            recognizer = recognizer,
            startedAt = System.currentTimeMillis(),
            partialResults = partialResults,
            audioLevels = audioLevels,
            fileDescriptor = null,
            startCallback = callback,
        )
        session = active

        recognizer.setRecognitionListener(buildListener(sessionId))

        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, locale)
            putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults)
            putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            if (preferOffline && android.os.Build.VERSION.SDK_INT >= 31) {
                putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
            // maxDurationMs is passed as both silence lengths.
            if (maxDurationMs > 0) {
                putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, maxDurationMs.toLong())
                putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, maxDurationMs.toLong())
            }
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                // EXTRA_BIASING_STRINGS — contextualStrings equivalent.
                if (contextualStrings.isNotEmpty()) {
                    putExtra(android.speech.RecognizerIntent.EXTRA_BIASING_STRINGS, contextualStrings.toTypedArray())
                }
                // EXTRA_AUDIO_SOURCE for pre-recorded file transcription (API 33+).
                if (audioFileUrl != null) {
                    val pfd = openAudio(context, audioFileUrl)
                    if (pfd == null) {
                        cleanup(sendErrorEvent = false)
                        callback(jsonObj {
                            g.c("error", "audio_file_open_failed", this)
                            g.c("url", audioFileUrl, this)
                        })
                        return
                    }
                    active.fileDescriptor = pfd
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE,
                        pfd,
                    )
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                        android.media.AudioFormat.ENCODING_PCM_16BIT,
                    )
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE,
                        16_000,
                    )
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT,
                        1,
                    )
                }
            }
            // Custom extra carrying the task hint.
            putExtra("com.valnofen.taskHint", taskHint)
        }

        try {
            recognizer.startListening(intent)
        } catch (e: Exception) {
            cleanup(sendErrorEvent = false)
            callback(jsonObj {
                g.c("error", "start_failed", this)
                g.c("code", e.message ?: "", this)
            })
            return
        }

        // Stop the session if it outlives maxDurationMs plus a grace period.
        if (maxDurationMs > 0) {
            active.timeoutRunnable = Runnable {
                if (session?.id == sessionId) {
                    stopSession(sessionId) { }
                }
            }
            main.postDelayed(active.timeoutRunnable!!, maxDurationMs.toLong() + 5_000L)
        }

        if (mode == Mode.STREAM) {
            // Streams resolve right away; results arrive as events.
            active.startResolved = true
            callback(jsonObj {
                g.a(this, "ok", true)
                g.c("sessionId", sessionId, this)
                g.c("locale", locale, this)
                g.a(this, "onDevice", requireOnDevice)
            })
        }
    }

    private fun stopSession(sessionId: String?, callback: (l_2) -> Unit) {
        val s = session
        if (s == null) {
            callback(jsonObj { g.c("error", "not_listening", this) })
            return
        }
        if (sessionId != null && sessionId != s.id) {
            callback(jsonObj { g.c("error", "session_mismatch", this) })
            return
        }
        try {
            s.recognizer.stopListening()
        } catch (_: Exception) {
        }
        // Leave the recognizer alive so onResults/onError can finalize; the
        // listener will call cleanup() on completion.
        callback(jsonObj {
            g.a(this, "ok", true)
            g.c("sessionId", s.id, this)
        })
    }

    private fun cancelSession(sessionId: String?, callback: (l_2) -> Unit) {
        val s = session
        if (s == null) {
            callback(jsonObj { g.c("error", "not_listening", this) })
            return
        }
        if (sessionId != null && sessionId != s.id) {
            callback(jsonObj { g.c("error", "session_mismatch", this) })
            return
        }
        cleanup(sendErrorEvent = true)
        callback(jsonObj {
            g.a(this, "ok", true)
            g.c("sessionId", s.id, this)
        })
    }

    private fun cleanup(sendErrorEvent: Boolean) {
        val s = session ?: return
        s.timeoutRunnable?.let { main.removeCallbacks(it) }
        try {
            s.recognizer.cancel()
        } catch (_: Exception) {
        }
        try {
            s.recognizer.destroy()
        } catch (_: Exception) {
        }
        try {
            s.fileDescriptor?.close()
        } catch (_: Exception) {
        }
        if (sendErrorEvent) {
            bridge?.sendEvent("speech.error", jsonObj {
                g.c("sessionId", s.id, this)
                g.c("error", "cancelled", this)
            })
        }
        session = null
    }

    // ---- RecognitionListener wiring ----

    private fun buildListener(sessionId: String): RecognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {
            val s = session ?: return
            if (!s.audioLevels || s.id != sessionId) return
            // Android rmsdB runs ~[-2, 10]; normalize to 0..1 and emit.
            val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            bridge?.sendEvent("speech.audio", jsonObj {
                g.c("sessionId", sessionId, this)
                g.b(this, "level", level.toDouble())
            })
        }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onError(error: Int) {
            val s = session ?: return
            if (s.id != sessionId) return
            val reason = errorString(error)
            bridge?.sendEvent("speech.error", jsonObj {
                g.c("sessionId", sessionId, this)
                g.c("error", reason, this)
                g.b(this, "code", error)
            })
            if (s.mode == Mode.ONE_SHOT && !s.startResolved) {
                s.startResolved = true
                s.startCallback(jsonObj {
                    g.c("sessionId", sessionId, this)
                    g.c("error", reason, this)
                    g.b(this, "code", error)
                })
            }
            cleanup(sendErrorEvent = false)
        }

        override fun onPartialResults(partial: Bundle?) {
            val s = session ?: return
            if (s.id != sessionId || !s.partialResults) return
            val text = (partial?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION) ?: arrayListOf<String>())
                .firstOrNull().orEmpty()
            if (text.isNotEmpty()) {
                bridge?.sendEvent("speech.partial", buildPayload(
                    transcript = text,
                    isFinal = false,
                    sessionId = sessionId,
                    alternatives = null,
                    confidences = null,
                    durationMs = elapsed(s),
                ))
            }
        }

        override fun onResults(results: Bundle?) {
            val s = session ?: return
            if (s.id != sessionId) return
            val list = results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                ?: arrayListOf<String>()
            val confidences = results?.getFloatArray(android.speech.SpeechRecognizer.CONFIDENCE_SCORES)
            val best = list.firstOrNull().orEmpty()
            val alternatives = list.drop(1)
            val payload = buildPayload(
                transcript = best,
                isFinal = true,
                sessionId = sessionId,
                alternatives = alternatives,
                confidences = confidences,
                durationMs = elapsed(s),
            )
            bridge?.sendEvent("speech.result", payload)

            if (s.mode == Mode.ONE_SHOT && !s.startResolved) {
                s.startResolved = true
                s.startCallback(payload)
            }
            cleanup(sendErrorEvent = false)
        }
    }

    private fun buildPayload(
        transcript: String,
        isFinal: Boolean,
        sessionId: String,
        alternatives: List<String>?,
        confidences: FloatArray?,
        durationMs: Long,
    ): y_2 = jsonObj {
        g.c("sessionId", sessionId, this)
        g.c("transcript", transcript, this)
        g.a(this, "isFinal", isFinal)
        b("segments", e_2(if (transcript.isNotEmpty()) {
            listOf(jsonObj {
                g.c("text", transcript, this)
                g.b(this, "confidence", confidences?.firstOrNull()?.toDouble() ?: -1.0)
                g.b(this, "startMs", 0)
                g.b(this, "endMs", durationMs)
            })
        } else emptyList()))
        b("alternatives", e_2(alternatives?.mapIndexed { idx, alt ->
            jsonObj {
                g.c("transcript", alt, this)
                g.b(this, "confidence", confidences?.getOrNull(idx + 1)?.toDouble() ?: -1.0)
            }
        } ?: emptyList()))
        g.b(this, "durationMs", durationMs)
    }

    private fun elapsed(s: Session): Long = System.currentTimeMillis() - s.startedAt

    private fun errorString(code: Int): String = when (code) {
        android.speech.SpeechRecognizer.ERROR_AUDIO -> "audio"
        android.speech.SpeechRecognizer.ERROR_CLIENT -> "client"
        android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
        android.speech.SpeechRecognizer.ERROR_NETWORK -> "network"
        android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network_timeout"
        android.speech.SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
        android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        android.speech.SpeechRecognizer.ERROR_SERVER -> "server"
        android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech_timeout"
        else -> "error_$code"
    }

    private fun openAudio(context: Context, target: String): android.os.ParcelFileDescriptor? = try {
        val uri = Uri.parse(target)
        when (uri.scheme) {
            "file" -> {
                val path = uri.path ?: return null
                android.os.ParcelFileDescriptor.open(
                    File(path),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY,
                )
            }
            "content" -> {
                context.contentResolver.openFileDescriptor(uri, "r")
            }
            null -> {
                // Plain filesystem path.
                android.os.ParcelFileDescriptor.open(
                    File(target),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY,
                )
            }
            else -> null
        }
    } catch (_: Exception) {
        null
    }

    enum class Mode { ONE_SHOT, STREAM }

    class Session(
        val id: String,
        val mode: Mode,
        val recognizer: SpeechRecognizer,
        val startedAt: Long,
        val partialResults: Boolean,
        val audioLevels: Boolean,
        var fileDescriptor: android.os.ParcelFileDescriptor?,
        val startCallback: (l_2) -> Unit,
    ) {
        var startResolved: Boolean = false
        var timeoutRunnable: Runnable? = null
    }

    companion object {
        private val pendingMicCallbacks = ArrayList<(Boolean) -> Unit>()

        @Volatile
        private var micPermissionLauncher: c_2? = null

        /** Passes a permission result to every waiting callback. */
        @JvmStatic
        fun deliverPermissionResult(granted: Boolean) {
            drainPendingCallbacks(granted)
        }

        /** Installs the launcher used to request the microphone permission. */
        @JvmStatic
        fun installPermissionLauncher(launcher: c_2) {
            micPermissionLauncher = launcher
        }

        private fun drainPendingCallbacks(result: Boolean) {
            val snapshot: List<(Boolean) -> Unit>
            synchronized(pendingMicCallbacks) {
                snapshot = pendingMicCallbacks.toList()
                pendingMicCallbacks.clear()
            }
            for (cb in snapshot) {
                try {
                    cb(result)
                } catch (_: Exception) {
                }
            }
        }
    }
}
