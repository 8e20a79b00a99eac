/*
 * Unpacks a zip stream into a directory, refusing any entry whose resolved path leaves it.
 */
package com.valnofen.appshell

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipLoader {
    @Throws(IOException::class)
    fun extract(input: java.io.InputStream, dest: File) {
        if (!dest.exists()) dest.mkdirs()
        // Canonical paths resolve .. segments before comparing.
        val destPath = dest.canonicalPath
        ZipInputStream(input).use { zipInput ->
            var entry: ZipEntry? = zipInput.nextEntry
            while (entry != null) {
                val outFile = File(dest, entry.name)
                // Reject entries that would be written outside the destination directory.
                val outPath = outFile.canonicalPath
                // The added separator keeps a sibling such as destX from matching; one bad entry
                // aborts, leaving earlier files in place.
                if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                    throw IOException("Zip entry outside destination: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo stops at the current entry's end, not the whole archive.
                    outFile.outputStream().use { zipInput.copyTo(it) }
                }
                entry = zipInput.nextEntry
            }
        }
    }
}
