/*
 * Streams a picked content Uri into a cache file, reporting any read failure as null rather than
 * throwing.
 */
package tv.zaltato.android.ui.right.profile

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

// Copies the picked content into the cache directory; null if it can't be read.
fun ProfileLayout.avatarFile(uri: Uri?): File? {
    var success = true
    // The name is fixed, so each call overwrites the previous copy.
    val file = File(context.cacheDir, "cacheFileAppeal.srl")

    try {
        // A null uri throws here and is caught below, so it also yields null.
        val inputStream = context.contentResolver.openInputStream(uri!!)
        if (inputStream != null) {
            inputStream.use {
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(4096)
                    // Only the n bytes each read returns are written, and -1 ends the loop.
                    var n = inputStream.read(buffer)
                    while (n != -1) {
                        output.write(buffer, 0, n)
                        n = inputStream.read(buffer)
                    }
                    output.flush()
                }
            }
        } else {
            success = false
        }
    } catch (e: Exception) {
        success = false
    }

    return if (success) file else null
}
