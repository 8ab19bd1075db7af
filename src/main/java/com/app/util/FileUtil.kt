/*
 * Saves a downloaded response body as a profile file inside a folder under the app cache
 * directory, and wipes the whole cache directory recursively. writeResponseBodyToDisk streams the
 * body to disk and reports success as a Boolean rather than throwing, while deleteFiles hands the
 * cache directory to the private recursive deleteDir.
 */
package com.app.util

import android.content.Context
import com.app.webservice.response.OVPNFileResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

class FileUtil {
    companion object {
        /**
         * Returns false when the path check refuses the name, or when any IOException occurs while
         * resolving paths, copying or closing. Data is copied in 4096-byte chunks until read
         * returns -1.
         */
        @JvmStatic
        fun writeResponseBodyToDisk(body: ResponseBody, file: OVPNFileResponse, context: Context): Boolean {
            return try {
                val folderPath = context.cacheDir.toString() + File.separator + Constants.BASE_FOLDER_NAME
                val resources = File(folderPath)
                if (!resources.exists())
                    resources.mkdir()
                val profileFile = File(folderPath + File.separator + file.profileName)
                // Canonical paths resolve "..", so a profileName such as "../x" ends up beside the
                // folder rather than in it, and the write is refused. The trailing separator also
                // rejects sibling folders whose names merely start with the folder name.
                if (!profileFile.canonicalPath.startsWith(resources.canonicalPath + File.separator)) {
                    return false
                }
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    val fileReader = ByteArray(4096)
                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(profileFile)
                    while (true) {
                        val read = inputStream!!.read(fileReader)
                        if (read == -1) {
                            break
                        }
                        outputStream!!.write(fileReader, 0, read)
                    }
                    outputStream!!.flush()
                    true
                } catch (e: IOException) {
                    false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                false
            }

        }

        @JvmStatic
        fun deleteFiles(context: Context) : Boolean {
            val cacheDir = context.cacheDir
            return if (cacheDir != null) deleteDir(cacheDir) else true
        }

        /**
         * Works depth-first, because File.delete fails on a non-empty directory. The first failure
         * stops the walk and returns false, leaving the remaining entries in place. A path that is
         * neither a directory nor a file also yields false.
         */
        private fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
                return dir.delete()
            } else if (dir != null && dir.isFile) {
                return dir.delete()
            } else {
                return false
            }
        }
    }
}
