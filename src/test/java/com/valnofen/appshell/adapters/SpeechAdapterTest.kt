/*
 * Drives one speech recognize from the bridge through the microphone permission prompt, a
 * recognizer, and its results back to the page. A second recognize is then ended by cancel.
 * Robolectric has no recognition service, so one is registered in the package manager before the
 * post. The recognizer itself is the shadow's latest instance, reached only after the harness has
 * run the main looper long enough for the adapter to create it.
 */
package com.valnofen.appshell.adapters

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechAdapterTest {
    @Test
    fun recognizeAsksForTheMicrophoneThenAnswersTheTranscript() {
        val app = AppHarness.start()
        // The package and class names are only used for this registration, so SpeechRecognizer
        // sees some recognition service as available.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.activity.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        // Answered first so that the next permission answer belongs to the microphone request.
        app.answerPermissions(granted = false) // the notification prompt at start
        app.post("s1", "speech", "recognize", """{"locale":"en-US"}""")
        // The user grants the microphone in the system dialog; the answer comes back through the activity.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), app.answerPermissions(granted = true).requestedPermissions.toList())
        // The recognizer only appears after the granted permission comes back through the
        // activity, so the test polls for it.
        app.waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }

        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val recognizer = shadowOf(first)
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // A one-shot recognize keeps the recognizer's own end of speech: no minute of silence.
        assertFalse(recognizer.lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS))
        recognizer.triggerOnResults(Bundle().apply {
            // Two candidates, best first, with confidences. The answer takes the first as its
            // transcript and keeps the second among its alternatives.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world", "yellow world"))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f, 0.2f))
        })
        val answer = app.answer("s1")
        assertEquals("hello world", answer["transcript"]!!.jsonPrimitive.content)
        // Pulls the first "transcript" value out of the alternatives' JSON text.
        assertEquals("yellow world", answer["alternatives"].toString().substringAfter("\"transcript\":\"").substringBefore('"'))
        // The same object that answers the call also reaches the page as the speech.result event.
        assertEquals(listOf(answer), app.events("speech.result"))

        // Cancelling a recognize answers it as cancelled.
        app.post("s2", "speech", "recognize")
        // Waits for a recognizer other than the first, so cancel acts on the second recognize and
        // not the finished one.
        app.waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it != null && it !== first } }
        assertEquals("true", app.call("speech", "cancel")["ok"].toString())
        assertEquals("cancelled", app.answer("s2")["error"]!!.jsonPrimitive.content)
        app.close()
    }
}
