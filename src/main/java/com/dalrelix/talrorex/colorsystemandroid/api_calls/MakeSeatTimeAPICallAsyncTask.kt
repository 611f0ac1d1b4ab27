/*
 * Sends a JSON string by HTTPS POST to one of three seat-time endpoints, chosen by
 * SeatTimeCallType, on a background thread, then passes the response body to the callback on the
 * UI thread. doInBackground picks the URL, writes the bytes and reads the reply through
 * readStream. onPostExecute then calls callBack with that text, or with null when nothing was sent
 * or the request failed.
 */
package com.dalrelix.talrorex.colorsystemandroid.api_calls

import android.os.AsyncTask
import android.util.Log

import com.dalrelix.talrorex.colorsystemandroid.misc.TAG
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTimeCallType

import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class MakeSeatTimeAPICallAsyncTask(val type: SeatTimeCallType, internal val callBack: (String?) -> Unit) : AsyncTask<String, Void, String?>() {
    override fun doInBackground(vararg params: String?): String? {
        // if there is nothing to send, return null
        if (params.isEmpty()) return null

        // The when is used as an expression, so it must cover every SeatTimeCallType; adding an
        // enum value without a branch here will not compile.
        val url = when(type) {
            SeatTimeCallType.BEGIN -> URL("https://webapi.salon-academy.example/api/seat-time/begin")
            SeatTimeCallType.ACTION -> URL("https://webapi.salon-academy.example/api/seat-time/action")
            SeatTimeCallType.END -> URL("https://webapi.salon-academy.example/api/seat-time/end")
        }

        val connection = url.openConnection() as HttpsURLConnection
        // grab json
        val outputJSONBytes = params[0]!!.toByteArray(charset("utf-8"))
        connection.setRequestProperty("Content-Type","application/json")
        connection.requestMethod = "POST"
        connection.connectTimeout = 1000 * 60
        connection.doOutput = true
        connection.doInput = true
        connection.useCaches = false

        // Any exception while connecting, writing or reading is logged and falls through to return
        // null. Reading inputStream throws on 4xx or 5xx replies, so those also end as null.
        try {
            val output: DataOutputStream = DataOutputStream(connection.outputStream)
            output.write(outputJSONBytes)
            output.flush()

            val inputStream = BufferedInputStream(connection.inputStream)
            return readStream(inputStream)
        } catch (e: Exception) {
            Log.d(TAG, "error with doInBackground method MakeSeatTimeAPICallAsyncTask: ${e.message}")
        } finally {
            // Runs after the return inside try as well, so the connection is released on success
            // and on failure.
            connection.disconnect()
        }
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // A null here means the params were empty or the request threw, and the callback must
        // handle null.
        if (result != null) {
            callBack.invoke(result)
        } else {
            callBack.invoke(null)
            Log.d(TAG, "UH OH, something went wrong with the callBackContext on MakeSeatTimeAPICallAsyncTask")
        }
    }

    private fun readStream(inputStream: BufferedInputStream): String {
        // Uses bufferedReader so that we can efficiently read the large char array info from the
        // InputStream object
        return inputStream.bufferedReader().use { it.readText() }
    }
}
