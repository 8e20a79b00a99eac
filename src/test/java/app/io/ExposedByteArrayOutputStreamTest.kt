/*
 * Checks that ExposedByteArrayOutputStream hands out its own growing array rather than a copy.
 */
package app.io

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ExposedByteArrayOutputStreamTest {
    @Test
    fun bufferIsTheLiveArray() {
        val stream = ExposedByteArrayOutputStream(2)
        stream.write(byteArrayOf(1, 2, 3))
        val buffer = stream.buffer
        assertSame(buffer, stream.buffer)
        // The array can be longer than what was written, so only size() bytes are compared.
        assertEquals(listOf<Byte>(1, 2, 3), buffer.take(stream.size()))
        buffer[0] = 9
        assertEquals(9, stream.toByteArray()[0].toInt())
    }
}
