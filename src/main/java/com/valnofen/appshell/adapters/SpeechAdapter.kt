/*
 * Exposes Android speech recognition to JavaScript through handlers registered under "speech":
 * they report availability and permission, start a one-shot or streaming session, and stop or
 * cancel it. A start request first passes a microphone check, which may wait on a shared
 * permission request. It then hops to the main-thread handler, where startSession builds the
 * recognizer, the intent and the Session. At most one Session is held at a time. The listener
 * built for it emits speech.* events, answers a pending one-shot call, and calls cleanup, which
 * releases the recognizer, the timeout and the file descriptor and then clears the session. The
 * companion keeps the launcher and the pending callbacks for all instances, so
 * installPermissionLauncher must run before any request can prompt the user.
 */
package com.valnofen.appshell.adapters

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
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.bool
import com.valnofen.appshell.int
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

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

    /**
     * Set in register and null before that; while it is null, every sendEvent call is skipped.
     */
    private var bridge: JSBridge? = null
    /**
     * The one live recognition. While it is non-null, new starts are refused with
     * already_listening. It is changed only inside main-thread posts and listener callbacks.
     */
    private var session: Session? = null
    /**
     * Every session change is posted through this handler, so start, stop, cancel, timeout and
     * teardown all run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun register(bridge: JSBridge) {
        this.bridge = bridge
        // The application context is captured once and shared by every handler closure below.
        val ctx = bridge.applicationContext

        // Creates no recognizer. The echoed locale falls back from locale to language to the
        // device default tag.
        bridge.registerHandler("speech", "isAvailable") { params, cb ->
            val localeParam = params.string("locale") ?: params.string("language")
            val available = android.speech.SpeechRecognizer.isRecognitionAvailable(ctx)
            // The checks short-circuit in order, so the API 31 on-device query runs only once both
            // general availability and the SDK level pass.
            val onDevice = available &&
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                    android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
            cb(jsonObj {
                put("available", available)
                put("onDevice", onDevice)
                put("locale", localeParam ?: Locale.getDefault().toLanguageTag())
                // The reason field is present only when available is false.
                if (!available) put("reason", "not_available")
            })
        }

        bridge.registerHandler("speech", "permissionStatus") { _, cb ->
            cb(permissionStatus(ctx))
        }

        // The Boolean passed to the callback is ignored; the reply rereads the full status after
        // the request settles.
        bridge.registerHandler("speech", "requestPermission") { _, cb ->
            requestMic(ctx) { _ ->
                cb(permissionStatus(ctx))
            }
        }

        bridge.registerHandler("speech", "supportedLocales") { _, cb ->
            // Reports only the device's default locale.
            cb(jsonObj {
                put("locales", JsonArray(listOf(JsonPrimitive(Locale.getDefault().toLanguageTag()))))
            })
        }

        // recognize resolves only when a final result, an error or a cancel arrives, because
        // ONE_SHOT leaves startResolved false.
        bridge.registerHandler("speech", "recognize") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.ONE_SHOT, cb)
        }

        // STREAM resolves as soon as listening starts; transcripts follow as speech.partial and
        // speech.result events.
        bridge.registerHandler("speech", "startStream") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.STREAM, cb)
        }
        // Same path as startStream.
        bridge.registerHandler("speech", "start") { params, cb ->
            ensureMicThenStart(ctx, params, Mode.STREAM, cb)
        }

        // sessionId may be omitted, and then the live session is stopped whatever its id.
        bridge.registerHandler("speech", "stop") { params, cb ->
            val sessionId = params.string("sessionId")
            main.post { stopSession(sessionId, cb) }
        }

        // Posted like stop, so it runs on the thread that owns the session.
        bridge.registerHandler("speech", "cancel") { params, cb ->
            val sessionId = params.string("sessionId")
            main.post { cancelSession(sessionId, cb) }
        }
    }

    /** Cancels any live session and tears down the recognizer. */
    override fun teardown() {
        // Posted so it cannot run in the middle of a session change. No speech.error event is
        // sent, and a pending one-shot callback is dropped without an answer.
        main.post { cleanup(sendErrorEvent = false) }
    }

    // ---- Permission ----

    private fun permissionStatus(context: Context): JsonObject = jsonObj {
        // Any state other than granted is reported as undetermined.
        val mic = if (hasMicPermission(context)) "granted" else "undetermined"
        // Recognizer availability is reported as the speech status.
        val speech = if (android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            "granted"
        } else {
            "denied"
        }
        put("mic", mic)
        put("speech", speech)
    }

    private fun hasMicPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Answers at once with true when the permission is already held, and with false when no
     * launcher is installed. Otherwise the callback is queued, and only the caller that makes the
     * list non-empty launches the system request. For example, two requests arriving before the
     * result bring the size to 1 and then 2, so there is one launch, and one
     * deliverPermissionResult(true) answers both.
     */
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
        // The add and the size check share a lock with drainPendingCallbacks, so the first-caller
        // decision matches the list that the next drain empties.
        synchronized(pendingMicCallbacks) {
            pendingMicCallbacks.add(callback)
            shouldLaunch = pendingMicCallbacks.size == 1
        }
        if (shouldLaunch) {
            try {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            } catch (_: Exception) {
                // A failed launch answers every queued caller with false and empties the list, so
                // the next request launches again.
                drainPendingCallbacks(false)
            }
        }
    }

    private fun ensureMicThenStart(
        context: Context,
        params: JsonObject,
        mode: Mode,
        callback: (JsonElement) -> Unit,
    ) {
        // Audio-file flows do not need the mic; everything else does.
        val needsMic = params.string("audioFileUrl") == null
        if (needsMic && !hasMicPermission(context)) {
            requestMic(context) { granted ->
                if (granted) {
                    // Whether the permission was already held or had to be requested, the session
                    // always starts through main.post.
                    main.post { startSession(context, params, mode, callback) }
                } else {
                    // A denial is answered here, and no recognizer is created.
                    callback(jsonObj { put("error", "microphone_not_authorized") })
                }
            }
            return
        }
        main.post { startSession(context, params, mode, callback) }
    }

    // ---- Session lifecycle ----

    private fun startSession(
        context: Context,
        params: JsonObject,
        mode: Mode,
        callback: (JsonElement) -> Unit,
    ) {
        // The guards run in order: busy, recognizer unavailable, audio file on an API level below
        // 33, on-device unavailable, then creation failure. Each one answers the caller and
        // returns before any Session is stored.
        if (session != null) {
            callback(jsonObj { put("error", "already_listening") })
            return
        }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            callback(jsonObj { put("error", "recognizer_unavailable") })
            return
        }

        val locale = params.string("locale") ?: params.string("language") ?: Locale.getDefault().toLanguageTag()
        val partialResults = params.bool("partialResults") ?: true
        // Array entries that are not primitives are dropped, and so is a JSON null, whose
        // contentOrNull is null.
        val contextualStrings = (params["contextualStrings"] as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.let { primitive -> primitive.contentOrNull }
        } ?: emptyList()
        val requireOnDevice = params.bool("requireOnDevice") ?: false
        val preferOffline = params.bool("preferOffline") ?: false
        // Defaults to 60_000. A value of 0 or below disables both the silence extras and the
        // timeout.
        val maxDurationMs = params.int("maxDurationMs") ?: 60_000
        val taskHint = params.string("taskHint") ?: "unspecified"
        val audioFileUrl = params.string("audioFileUrl")
        val audioLevels = params.bool("audioLevels") ?: false
        // A caller-supplied id is used as given, and stop and cancel match against it.
        val sessionId = params.string("sessionId") ?: UUID.randomUUID().toString()

        if (audioFileUrl != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            callback(jsonObj {
                put("error", "audio_file_unsupported")
                put("code", "needs_api_33")
            })
            return
        }
        if (requireOnDevice &&
            (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                    !android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
        ) {
            callback(jsonObj { put("error", "on_device_unavailable") })
            return
        }

        val recognizer = try {
            // The SDK check repeats the guard above; requireOnDevice here has already been
            // verified as available on API 31+.
            if (requireOnDevice && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                android.speech.SpeechRecognizer.createSpeechRecognizer(context)
            }
        } catch (e: Exception) {
            callback(jsonObj {
                put("error", "create_failed")
                put("code", e.message ?: "")
            })
            return
        }

        // The Session is stored before startListening so listener callbacks can find it. Every
        // later failure calls cleanup to release and clear it.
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

        // The listener keeps sessionId, so callbacks that reach a newer session with a different
        // id are ignored.
        recognizer.setRecognitionListener(buildListener(sessionId))

        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, locale)
            putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults)
            putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            // Up to five hypotheses: the first becomes the transcript and the rest become
            // alternatives.
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            if (preferOffline && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
            // A stream passes maxDurationMs as both silence lengths, so pauses don't end it; a
            // one-shot recognize ends when the recognizer hears the speech stop.
            if (maxDurationMs > 0 && mode == Mode.STREAM) {
                // With the default of 60_000, both silence thresholds are 60000 ms.
                putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, maxDurationMs.toLong())
                putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, maxDurationMs.toLong())
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // EXTRA_BIASING_STRINGS — contextualStrings equivalent.
                if (contextualStrings.isNotEmpty()) {
                    putExtra(android.speech.RecognizerIntent.EXTRA_BIASING_STRINGS, contextualStrings.toTypedArray())
                }
                // EXTRA_AUDIO_SOURCE for pre-recorded file transcription (API 33+).
                if (audioFileUrl != null) {
                    // This runs after the session is stored, so an open failure must call cleanup,
                    // which destroys the recognizer and clears the session, before the error
                    // reply.
                    val pfd = openAudio(context, audioFileUrl)
                    if (pfd == null) {
                        cleanup(sendErrorEvent = false)
                        callback(jsonObj {
                            put("error", "audio_file_open_failed")
                            put("url", audioFileUrl)
                        })
                        return
                    }
                    // Kept on the session so that cleanup closes it.
                    active.fileDescriptor = pfd
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE,
                        pfd,
                    )
                    // The encoding, sample rate and channel count declare the file as 16-bit PCM
                    // at 16 kHz mono. The file's bytes are handed over unchanged.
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
            // Clears the stored session so a retry is not blocked by already_listening.
            cleanup(sendErrorEvent = false)
            callback(jsonObj {
                put("error", "start_failed")
                put("code", e.message ?: "")
            })
            return
        }

        // Stop the session if it outlives maxDurationMs plus a grace period.
        if (maxDurationMs > 0) {
            // This only asks the recognizer to stop; teardown happens when onResults or onError
            // calls cleanup. The id check skips a session that has already been replaced.
            active.timeoutRunnable = Runnable {
                if (session?.id == sessionId) {
                    stopSession(sessionId) { }
                }
            }
            // With the default, the stop fires at 65_000 ms. cleanup removes the runnable if the
            // session ends sooner.
            main.postDelayed(active.timeoutRunnable!!, maxDurationMs.toLong() + 5_000L)
        }

        // A one-shot session gets no reply here. It is answered later by onResults, onError or
        // cancel.
        if (mode == Mode.STREAM) {
            // Streams resolve right away; results arrive as events.
            active.startResolved = true
            callback(jsonObj {
                put("ok", true)
                put("sessionId", sessionId)
                put("locale", locale)
                put("onDevice", requireOnDevice)
            })
        }
    }

    /**
     * Stop does not clear the session. Until the listener finalizes it, a new start still gets
     * already_listening.
     */
    private fun stopSession(sessionId: String?, callback: (JsonElement) -> Unit) {
        val s = session
        if (s == null) {
            callback(jsonObj { put("error", "not_listening") })
            return
        }
        // A null sessionId matches any live session.
        if (sessionId != null && sessionId != s.id) {
            callback(jsonObj { put("error", "session_mismatch") })
            return
        }
        try {
            s.recognizer.stopListening()
        } catch (_: Exception) {
        }
        // Leave the recognizer alive so onResults/onError can finalize; the
        // listener will call cleanup() on completion.
        callback(jsonObj {
            put("ok", true)
            put("sessionId", s.id)
        })
    }

    /**
     * Unlike stop, cancel tears the session down at once. The listener never reports a final
     * result for it afterwards.
     */
    private fun cancelSession(sessionId: String?, callback: (JsonElement) -> Unit) {
        val s = session
        if (s == null) {
            callback(jsonObj { put("error", "not_listening") })
            return
        }
        if (sessionId != null && sessionId != s.id) {
            callback(jsonObj { put("error", "session_mismatch") })
            return
        }
        // A pending recognize is answered too, so its caller does not wait forever.
        if (s.mode == Mode.ONE_SHOT && !s.startResolved) {
            s.startResolved = true
            s.startCallback(jsonObj {
                put("sessionId", s.id)
                put("error", "cancelled")
            })
        }
        // JS receives speech.error with cancelled before the ok reply. s was read before cleanup,
        // so s.id is still valid after session becomes null.
        cleanup(sendErrorEvent = true)
        callback(jsonObj {
            put("ok", true)
            put("sessionId", s.id)
        })
    }

    /**
     * Does nothing when no session exists, so repeated calls are harmless. Each release step has
     * its own try, so a throwing step does not skip the rest, and session is cleared last.
     */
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
                put("sessionId", s.id)
                put("error", "cancelled")
            })
        }
        session = null
    }

    // ---- RecognitionListener wiring ----

    private fun buildListener(sessionId: String): RecognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        // Example: rmsdB 4 gives (4 + 2) / 12 = 0.5. A value of -5 clamps to 0 and 12 clamps to 1.
        override fun onRmsChanged(rmsdB: Float) {
            val s = session ?: return
            if (!s.audioLevels || s.id != sessionId) return
            // Android rmsdB runs ~[-2, 10]; normalize to 0..1 and emit.
            val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            bridge?.sendEvent("speech.audio", jsonObj {
                put("sessionId", sessionId)
                put("level", level.toDouble())
            })
        }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        // The event goes out first, then a pending one-shot call gets the same reason and code,
        // then cleanup runs. Stream callers already got ok, so they see only the event.
        override fun onError(error: Int) {
            val s = session ?: return
            if (s.id != sessionId) return
            val reason = errorString(error)
            bridge?.sendEvent("speech.error", jsonObj {
                put("sessionId", sessionId)
                put("error", reason)
                put("code", error)
            })
            if (s.mode == Mode.ONE_SHOT && !s.startResolved) {
                s.startResolved = true
                s.startCallback(jsonObj {
                    put("sessionId", sessionId)
                    put("error", reason)
                    put("code", error)
                })
            }
            cleanup(sendErrorEvent = false)
        }

        // Emits only the top hypothesis. An empty partial is skipped, and the session stays open.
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
            // May be null when the recognizer supplies no scores; buildPayload then uses -1.0.
            val confidences = results?.getFloatArray(android.speech.SpeechRecognizer.CONFIDENCE_SCORES)
            val best = list.firstOrNull().orEmpty()
            // Alternatives start at index 1, which keeps them aligned with the confidences array,
            // whose index 0 belongs to the best hypothesis.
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
                // A one-shot call resolves with the same payload as the speech.result event.
                s.startCallback(payload)
            }
            cleanup(sendErrorEvent = false)
        }
    }

    /**
     * Produces one segment spanning 0 to durationMs, or none when the transcript is empty.
     * Example: hypotheses ["a", "b"] with scores [0.9, 0.4] give a segment with confidence 0.9 and
     * an alternative "b" with 0.4. Missing scores become -1.0.
     */
    private fun buildPayload(
        transcript: String,
        isFinal: Boolean,
        sessionId: String,
        alternatives: List<String>?,
        confidences: FloatArray?,
        durationMs: Long,
    ): JsonObject = jsonObj {
        put("sessionId", sessionId)
        put("transcript", transcript)
        put("isFinal", isFinal)
        put("segments", JsonArray(if (transcript.isNotEmpty()) {
            listOf(jsonObj {
                put("text", transcript)
                put("confidence", confidences?.firstOrNull()?.toDouble() ?: -1.0)
                put("startMs", 0)
                put("endMs", durationMs)
            })
        } else emptyList()))
        put("alternatives", JsonArray(alternatives?.mapIndexed { idx, alt ->
            jsonObj {
                put("transcript", alt)
                put("confidence", confidences?.getOrNull(idx + 1)?.toDouble() ?: -1.0)
            }
        } ?: emptyList()))
        put("durationMs", durationMs)
    }

    /**
     * Wall-clock milliseconds since startSession built the session, so partial and final payloads
     * both measure from the start.
     */
    private fun elapsed(s: Session): Long = System.currentTimeMillis() - s.startedAt

    /**
     * Codes not listed here fall back to "error_" followed by the number.
     */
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

    /**
     * A file URI uses its path, a content URI goes through the resolver, and a string with no
     * scheme is treated as a plain path. Any other scheme, or any exception, yields null, which
     * startSession reports as audio_file_open_failed.
     */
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

    /**
     * ONE_SHOT answers its start callback with the final result; STREAM answers it as soon as
     * listening starts.
     */
    enum class Mode { ONE_SHOT, STREAM }

    /**
     * Holds one recognition's recognizer, options and resources from startSession until cleanup.
     */
    class Session(
        val id: String,
        val mode: Mode,
        val recognizer: SpeechRecognizer,
        val startedAt: Long,
        val partialResults: Boolean,
        val audioLevels: Boolean,
        var fileDescriptor: android.os.ParcelFileDescriptor?,
        val startCallback: (JsonElement) -> Unit,
    ) {
        /**
         * Guards startCallback so it runs at most once across onResults, onError and cancel.
         */
        var startResolved: Boolean = false
        /**
         * Kept so that cleanup can remove the pending timeout.
         */
        var timeoutRunnable: Runnable? = null
    }

    companion object {
        /**
         * Shared by every instance and guarded by its own monitor. A non-empty list means a launch
         * is already in flight.
         */
        private val pendingMicCallbacks = ArrayList<(Boolean) -> Unit>()

        /**
         * Volatile, so a launcher installed on one thread is seen by requestMic on another.
         */
        @Volatile
        private var micPermissionLauncher: ActivityResultLauncher<String>? = null

        /** Passes a permission result to every waiting callback. */
        @JvmStatic
        fun deliverPermissionResult(granted: Boolean) {
            // Answers every queued caller with the same result and empties the queue.
            drainPendingCallbacks(granted)
        }

        /** Installs the launcher used to request the microphone permission. */
        @JvmStatic
        fun installPermissionLauncher(launcher: ActivityResultLauncher<String>) {
            micPermissionLauncher = launcher
        }

        /**
         * Callbacks run on a copy outside the lock, so a callback that starts a new request finds
         * the list empty and triggers a fresh launch. An exception from one callback is swallowed
         * so the rest still run.
         */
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
