/*
 * Checks that MainThreadHandler builds handlers on the given looper, and that its dispatcher runs
 * coroutines on the main looper.
 */
package app.mainthread

import android.os.Looper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    @Test
    fun coroutinesRunOnTheMainLooper() {
        assertSame(Looper.getMainLooper(), MainThreadHandler.newMainHandler(Looper.getMainLooper()).looper)
        var ranOn: Looper? = null
        CoroutineScope(MainThreadHandler.dispatcher!!).launch { ranOn = Looper.myLooper() }
        // launch only queues the block; it runs once the paused main looper is idled.
        assertNull(ranOn)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), ranOn)
    }
}
