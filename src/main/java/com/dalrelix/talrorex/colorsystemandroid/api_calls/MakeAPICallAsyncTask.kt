package com.dalrelix.talrorex.colorsystemandroid.api_calls

import android.os.AsyncTask
import android.util.Log

import com.dalrelix.talrorex.colorsystemandroid.misc.TAG

import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

// Run on Background Thread to make an API Call before handling the Result of the Asynchronous API Call
// on the UI Thread. Passing a function that has an Upvalue callBack parameter so that the function can be
// synchronously called   incase the calling function wants to execute code
class MakeAPICallAsyncTask(internal val callBack: (String?) -> Unit) : AsyncTask<String, Void, String?>() {

    // Uses an HTTP POST Request
    override fun doInBackground(vararg params: String): String? {
        // Every call posts to this one endpoint; params[0] is the form-encoded body.
        val url = URL("https://api.salon-academy.example/")

        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.requestMethod = "POST"
        // 1000 * 60 = 60000 ms, so connecting may take up to one minute.
        urlConnection.connectTimeout = 1000 * 60

        // Needs at least one argument: params[0] is read before the try block, so an empty call
        // throws instead of returning null.
        val outputData = params[0].toByteArray(charset("UTF-8"))

        // Must be set before outputStream is requested, or HttpURLConnection throws
        // ProtocolException.
        urlConnection.doOutput = true

        urlConnection.setRequestProperty("Content-Transfer-Encoding", "8bit")
        // Length is the UTF-8 byte count, not the character count; "é" is one character but 2
        // bytes.
        urlConnection.setRequestProperty("Content-Length", outputData.size.toString())
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        try {
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.write(outputData)
            outputStream.flush()

            // An HTTP error status makes inputStream throw IOException, so such replies end up as
            // null.
            val inputStream = BufferedInputStream(urlConnection.inputStream)
            return readStream(inputStream)
        } catch (e: Exception) {
            Log.d(TAG, "error with doInBackground method MakeAPICallAsyncTask: " + e)
        } finally {
            // Runs after readStream has built the result, so the response is fully read before
            // disconnecting.
            urlConnection.disconnect()
        }

        // Reached only when an exception was caught above.
        return null
    }

    /**
     * This method uses main thread to call an important call back function
     * that will handle what to do next with the Server API result
     */
    override fun onPostExecute(result: String?) {
        // Runs on the UI thread; callBack is invoked exactly once, with the body or null.
        super.onPostExecute(result)
        // Execute the callBack from the Server Api Call

        if (result != null) {
            callBack.invoke(result) // Invoke the callBackFunction with the api call result
        } else {
            callBack.invoke(null)
            Log.d(TAG, "UH OH, something went wrong with the callBackContext on ASYNCTASK")
        }
    }

    // Method to take in the information sent back from the server and read it into a String
    private fun readStream(inputStream: BufferedInputStream): String {
        // Uses bufferedReader so that we can efficiently read the large char array info from the
        // InputStream object
        return inputStream.bufferedReader().use { it.readText() }
    }
}
