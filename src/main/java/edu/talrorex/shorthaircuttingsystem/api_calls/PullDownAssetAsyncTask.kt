/*
 * Downloads one asset from a URL into the app's external files directory on a background thread,
 * reporting percentage progress and a final success flag. doInBackground records the server's
 * content length in shared preferences and streams the body in 1024-byte chunks. It counts a
 * download complete only when it was not cancelled and the byte total equals that length.
 * onProgressUpdate forwards changed percentages to an optional listener tagged with a position set
 * through setListenerAndPosition. onPostExecute passes the result and any exception message to
 * callBack, and deleteContentFromStream removes the target file.
 */
package edu.talrorex.shorthaircuttingsystem.api_calls

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.util.Log
import com.dalrelix.talrorex.colorsystemandroid.models.AssetCallback
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PullDownAssetAsyncTask (
        context: Context,
        private val assetURL: URL,
        assetPath: String,
        private val assetFileSizePreference: String,
        private val sharedPref: SharedPreferences,
        internal val callBack: (AssetCallback) -> Unit
        ) : AsyncTask<String, Int, Boolean>() {

    private var _lastProgress = 0
    private var _listener: PullDownAsyncTaskProgressInterface? = null
    private var _position : Int = 0
    private var hasTaskStarted = false
    /**
     * Null when no external files directory is available; doInBackground then returns false at
     * once and deleteContentFromStream does nothing.
     */
    private val filePath = if (context.getExternalFilesDir(null) != null) {
        "${context.getExternalFilesDir(null)?.absolutePath}/$assetPath"
    } else {
        null
    }
    private var errorMessage: String? = null


    interface PullDownAsyncTaskProgressInterface {
        fun progressUpdateFor(position: Int)
    }

    fun setListenerAndPosition(listener: PullDownAsyncTaskProgressInterface, position: Int) {
        _listener = listener
        _position = position
    }

    override fun doInBackground(vararg params: String?): Boolean {
        this.hasTaskStarted = true

        // make sure we have a place to save to
        if (filePath == null) return false

        var hasCompleted = false
        var input: InputStream? = null
        var output: FileOutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            connection = assetURL.openConnection() as HttpURLConnection

            // 20 seconds
            connection.connectTimeout = 20 * 1000

            connection.connect()

            val fileLength = connection.contentLength

            val editor = this.sharedPref.edit()
            // Stored before any bytes are read; HttpURLConnection reports -1 when the length is
            // unknown, and that value is saved too.
            editor.putLong(assetFileSizePreference, fileLength.toLong())
            editor.apply()


            input = connection.inputStream

            output = FileOutputStream(filePath)

            var total: Long = 0
            var count: Int

            val data = ByteArray(1024)

            var isCanceled = false
            while (true) {
                count = input.read(data)
                if (count == -1) {
                    break
                }

                // allow a user to cancel download
                if (isCancelled) {
                    isCanceled = true
                    break
                }

                // update and publish progress
                total += count
                if (fileLength > 0) {
                    // The percentage is computed in Long before narrowing, e.g. 512 of 2048 bytes
                    // gives 25.
                    publishProgress(((total * 100) / fileLength).toInt())
                    output.write(data, 0, count)
                }
            }

            input.close()
            // A short read, e.g. 1500 of 2048 bytes, yields false even though no exception was
            // thrown.
            hasCompleted = (!isCanceled) && (total.toInt() == fileLength)

        } catch (e: Exception) {

            e.message?.let { Log.e("devTag", it) }
            errorMessage = e.localizedMessage
            hasCompleted = false

        } finally {

            try {
                output?.close()
                input?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                Log.d("devTag", "error closing input or output")
            }

        }

        return hasCompleted
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        val prog = progress[0]

        // Zero and repeated percentages are ignored, so the listener hears at most once per whole
        // percent; it receives only the position, not the value.
        if ((prog != null) && (prog > 0) && (prog != _lastProgress)) {
            _lastProgress = prog
            Log.d("devTag", "progress update $prog%")
            val listener = this._listener
            if (listener != null) { // make sure we've got somebody to listen
                listener.progressUpdateFor(_position)
            }
        }
    }

    fun deleteContentFromStream() {
        if (filePath == null) return
        File(filePath).delete()
    }

    /**
     * After a cancel, AsyncTask calls onCancelled instead of this, so callBack is not invoked for
     * a cancelled run.
     */
    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)

        this.callBack(AssetCallback(result, errorMessage))

    }
}
