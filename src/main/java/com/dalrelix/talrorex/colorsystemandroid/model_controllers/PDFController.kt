/*
 * Manages one localized PDF kept in the app's external files directory: it starts a download,
 * reports progress and completion, and deletes the file for the current or the other language.
 * Progress and completeness compare the file's length on disk with an expected size stored in the
 * shared preferences under the localized pdf_file_size key. A missing key reads as -1000, and
 * every check treats a size of zero or less as unknown. Only one download task is held at a time,
 * in pullDownAsyncTask.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import androidx.core.content.ContextCompat
import com.dalrelix.talrorex.colorsystemandroid.models.AssetCallback
import edu.talrorex.colorsystem.R
import edu.talrorex.shorthaircuttingsystem.api_calls.PullDownAssetAsyncTask
import java.io.File
import java.net.URL
import java.util.Locale

object PDFController {

    /**
     * The running download, if any; replaced by each new download and cleared by cancelAsyncTask.
     */
    private var pullDownAsyncTask: PullDownAssetAsyncTask? = null

    /**
     * Callers pass the length they saw last; true means the file grew since then, e.g. 4096 after
     * 2048.
     */
    fun isWritingToPDFFile(context: Context, previousFileLength: Long): Boolean {

        val pdfFile = getPDFFile(context)
        return previousFileLength < pdfFile.length()
    }

    /**
     * Truncating integer percent: 512 bytes of an expected 2048 gives 0.25, so 25; returns 0 while
     * the size is unknown.
     */
    fun getDownloadPercentage(fileLength: Long, context: Context): Int {
        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val expectedFileSize = preferenceFile.getLong(context.getString(R.string.pdf_file_size), -1000)
        if (expectedFileSize <= 0) {
            return 0
        }
        val percentDownloaded = fileLength.toFloat() / expectedFileSize.toFloat()
        return (percentDownloaded * 100).toInt()
    }

    fun deleteCurrentLanguagePDF(context: Context) {
        if (!canWriteToExternalHardDrive()) {
            return
        }

        val file = getPDFFile(context)
        file.delete()
    }

    fun deleteOppositeLanguagePDF(context: Context) {
        if (!canWriteToExternalHardDrive()) {
            return
        }

        // Copies the configuration so the other language's strings can be read without changing
        // the app's own.
        val originalConfig = context.resources.configuration
        val configurationToModify = Configuration(originalConfig)

        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // A Spanish default locale selects English as the other language; any other default
        // selects Spanish.
        if (Locale.getDefault().displayLanguage == "español") {
            configurationToModify.setLocale(Locale("en"))
        } else {
            configurationToModify.setLocale(Locale("es"))
        }

        val preferencesEditor = preferenceFile.edit()
        // The size key is itself a localized string, so this resets the other language's entry,
        // and isDownloadComplete then reports false for it.
        preferencesEditor.putLong(context.createConfigurationContext(configurationToModify).resources.getString(R.string.pdf_file_size), -1000)
        preferencesEditor.apply()

        val modifiedResources = context.createConfigurationContext(configurationToModify).resources
        val fileName = modifiedResources.getString(R.string.pdf_file_name)

        var file: File? = null
        // No path is built when external storage has no files directory, and the delete is then
        // skipped.
        if (context.getExternalFilesDir(null) != null) {
            file = File(context.getExternalFilesDir(null).toString() + "/" + fileName)
        }

        file?.delete()
    }

    fun isDownloadComplete(context: Context): Boolean {
        if (!canWriteToExternalHardDrive()) {
            return false
        }
        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val expectedFileSize = preferenceFile.getLong(context.getString(R.string.pdf_file_size), -1000)
        if (expectedFileSize <= 0) {
            return false
        }
        // Only an exact byte match counts as complete; a shorter or longer file returns false.
        return getPDFFile(context).length() == expectedFileSize
    }

    fun getPDFFile(context: Context): File {
        return File(context.getExternalFilesDir(null).toString() + "/" + context.getString(R.string.pdf_file_name))
    }

    fun cancelAsyncTask() {
        pullDownAsyncTask?.cancel(true)
        pullDownAsyncTask = null
    }

    fun canWriteToExternalHardDrive(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    fun downloadCuttingSystemPDF(overrideFile: Boolean, context: Context, callBack: (AssetCallback) -> Unit) {
        val pdfURLString = context.getString(R.string.pdf_url)
        val fileName = context.getString(R.string.pdf_file_name)
        val fileSize = context.getString(R.string.pdf_file_size)
        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Zero is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            // If the file already exists and overriding is not requested, we won't attempt to download
            if (File(context.getExternalFilesDir(null)?.absolutePath + "/" + fileName).exists() && !overrideFile) {
                val msg = context.getString(R.string.file_already_exists)
                callBack(AssetCallback(false, msg))
            }
            // The PDF needs to be updated
            else {

                // Any earlier download is cancelled first, so the new task takes over the single
                // field.
                cancelAsyncTask()

                val pdfURL = URL(pdfURLString)

	            // The task receives the preferences and the size key name along with the target
	            // file name; its result goes straight to the caller's callback.
	            pullDownAsyncTask = PullDownAssetAsyncTask(context, pdfURL, fileName, fileSize, preferenceFile) {callBack(it)}
	            pullDownAsyncTask?.execute("")
            }
        }
        // The user did not allow us to write to the external hard drive
        else {
            val msg = context.getString(R.string.explanation_for_request_permission_PDF)
            callBack(AssetCallback(false, msg))
        }
    }
}
