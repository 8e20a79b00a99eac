package com.valnofen.appshell.adapters

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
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
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.activity.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        app.answerPermissions(granted = false) // the notification prompt at start
        app.post("s1", "speech", "recognize", """{"locale":"en-US"}""")
        // The user grants the microphone in the system dialog; the answer comes back through the activity.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), app.answerPermissions(granted = true).requestedPermissions.toList())
        app.waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world", "yellow world"))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f, 0.2f))
        })
        val answer = app.answer("s1")
        assertEquals("hello world", answer["transcript"]!!.jsonPrimitive.content)
        assertEquals("yellow world", answer["alternatives"].toString().substringAfter("\"transcript\":\"").substringBefore('"'))
        assertEquals(listOf(answer), app.events("speech.result"))
        app.close()
    }
}
