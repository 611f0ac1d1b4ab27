package com.dalrelix.talrorex.colorsystemandroid.api_calls

import android.os.AsyncTask
import android.util.Log

import com.dalrelix.talrorex.colorsystemandroid.misc.TAG

import java.net.URL

import javax.net.ssl.HttpsURLConnection

// Reads the store page at url in the background and hands the version it names (its
// itemprop="softwareVersion" entry) to callBack on the UI thread, or null when the page cannot be
// read or names none.
class GooglePlayVersionControlAsyncTask(private val url: String, internal val callBack: (String?) -> Unit) : AsyncTask<String, Void, String?>() {

    override fun doInBackground(vararg params: String): String? {
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        // Waits up to 60 seconds (1000 * 60 ms) to connect before failing into the catch below.
        urlConnection.connectTimeout = 1000 * 60
        try {
            val page = urlConnection.inputStream.bufferedReader().use { it.readText() }
            // Takes the text after the tag's closing '>' up to the next '<', with the whitespace
            // around it trimmed. For example, `itemprop="softwareVersion"> 1.2.3 <` gives "1.2.3".
            // No match gives null.
            return Regex("itemprop=\"softwareVersion\"[^>]*>\\s*([^<]+?)\\s*<").find(page)?.groupValues?.get(1)
        } catch (e: Exception) {
            Log.d(TAG, "error with doInBackground method GooglePlayVersionControlAsyncTask: " + e)
        } finally {
            // Runs whether the read succeeded or threw.
            urlConnection.disconnect()
        }
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // Runs on the UI thread. A null result means either a failed read or a page without a
        // version.
        callBack.invoke(result)
    }
}
