/*
 * Byte output stream whose internal array can be read without copying.
 */
package app.io

import java.io.ByteArrayOutputStream

class ExposedByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {
    /**
     * Returns the live array; only its first size() bytes are written data.
     */
    val buffer: ByteArray get() = buf
}
