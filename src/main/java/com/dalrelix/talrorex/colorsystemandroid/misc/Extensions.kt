/*
 * Top-level Android helpers that show alert dialogs which report button taps through callbacks or
 * throw, convert colours and pixels, URL-encode text, parse JSON, read a licence code from shared
 * preferences and cache JPEG images by name. The image writer and both image lookups build the
 * same path, "<fileName>.jpg" inside the app-private "images" directory, so an image written under
 * one name is found by the lookups under that name. getLicenceCode relies on showCrashAlertWith
 * when no code is stored.
 */
package com.dalrelix.talrorex.colorsystemandroid.misc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import edu.talrorex.colorsystem.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import org.jetbrains.anko.windowManager
import org.json.JSONException
import org.json.JSONObject

/**
 * The dialog cannot be cancelled by back or an outside touch, so the Dismiss button is the only
 * way to close it.
 */
fun Context.showDismissAlertWith(title:String, message:String){

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setNegativeButton(getString(R.string.dismiss)) {dialog, id ->
            dialog.cancel()
        }
    val alert = builder.create()
    alert.setTitle(title)
    alert.show()
}

/**
 * The callback runs first, once per OK tap, and the dialog is dismissed after it.
 */
fun Context.showDismissAlertWithCallback(title:String, message:String, callBack: ()->Unit){

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setNegativeButton(getString(R.string.ok), DialogInterface.OnClickListener
        {
                dialog, id ->callBack()
            dialog.dismiss()
        })
    val alert = builder.create()
    alert.setTitle(title)
    alert.show()

}

/**
 * Maps the alpha byte linearly onto the range drawViewMinOpacity to drawViewMaxOpacity. An alpha
 * below the minimum gives 0, an alpha equal to the minimum gives 0, and an alpha halfway between
 * the two bounds gives 0.5.
 */
fun getPercentageOfColorRelativeToMinMax(color: Int): Float {
    val percentage: Float
    val components = getColorComponents(color)
    val alpha = components[0]
    percentage = if (alpha < drawViewMinOpacity) {
        0f
    } else (alpha - drawViewMinOpacity) / (drawViewMaxOpacity - drawViewMinOpacity)
    return percentage
}

/**
 * Splits a packed ARGB int into [alpha, red, green, blue], each 0 to 255; for example 0x80FF0000
 * gives [128, 255, 0, 0].
 */
fun getColorComponents(color: Int): FloatArray {
    return floatArrayOf(
        (color shr 24 and 0xff).toFloat(),
        (color shr 16 and 0xff).toFloat(),
        (color shr 8 and 0xff).toFloat(),
        (color and 0xff).toFloat()
    )
}

/**
 * Divides by the display density; for example 300 px at density 2.0 gives 150 dp.
 */
fun Context.convertPixelsToDp(px: Float): Float {
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)

    val dp = px / (metrics.density)
    return dp
}

/**
 * Uses form encoding, so spaces become "+" and reserved characters are percent-escaped; for
 * example "a b&c" gives "a+b%26c".
 */
fun encode(stringValue : String): String{
    return URLEncoder.encode(stringValue, "UTF-8")
}

/**
 * Both this extension and the top-level encode compile to a static encode(String), so the JVM name
 * is changed to avoid the clash.
 */
@JvmName("encodeOverload")
fun String.encode(): String = encode(this)

/**
 * A server reply as a JSON object. No reply, or one that is not JSON (an error page), gives null.
 */
fun jsonObjectOrNull(reply: String?): JSONObject? {
    return try { if (reply != null) JSONObject(reply) else null } catch (e: JSONException) { null }
}

/**
 * Only 0 and 1 map to a Boolean; any other value, such as 2, gives null.
 */
fun Int.toBoolean(): Boolean? {
    when (this){
        0 -> return false
        1 -> return true
        else -> return null
    }
}

/**
 * The dialog cannot be cancelled, so the callback gets false for No or true for Yes. Each tap also
 * closes the dialog.
 */
fun Context.showYesNoAlertWithYesCallback(title:String, message:String, callBack: (Boolean)->Unit){

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener
        { dialog, id ->
            callBack(false)
        })
        .setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener
        {
                dialog, id ->callBack(true)

        })
    val alert = builder.create()
    alert.setTitle(title)
    alert.show()

}

fun Boolean.toInt() = if (this) 1 else 0

fun Context.showCrashAlertWith(title:String, message:String){

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setNegativeButton(getString(R.string.dismiss)) {dialog, id ->
            when(id){
                // The negative button's id is BUTTON_NEGATIVE, so tapping Dismiss always throws
                // with the dialog message on the thread that handles the click.
                DialogInterface.BUTTON_NEGATIVE -> {
                    /*
                    Let the crash carry on
                     */
                    throw RuntimeException(message)
                }



            }
        }


    val alert = builder.create()
    alert.setTitle(title)
    alert.show()
}



/**
 * When no code is stored, or the stored code is empty, this shows the crash alert and returns the
 * text "null" at once. The throw happens only later, when the user taps Dismiss.
 */
fun Context.getLicenceCode(): String{
    val sharedPref = getSharedPreferences(
        getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val licenceCode  = sharedPref.getString(getString(R.string.licence_code), "")
    if (licenceCode == "" || licenceCode == null){
        //no stored licence code: show the crash alert

        val title = getString(R.string.uh_oh)
        val message = getString(R.string.cant_find_licence_code_crash)
        showCrashAlertWith(title, message)


        return "null"

    }else{
        return licenceCode
    }
}

/**
 * The JVM name is changed so that this function does not clash with the extension's static form.
 */
@JvmName("getLicenceCodeOverload")
fun getLicenceCode(context: Context): String = context.getLicenceCode()

/**
 * false gives a fixed landscape orientation, and true gives a fixed portrait orientation.
 */
fun Activity.setOrientation(isPortraitOnly:Boolean){

    if (!isPortraitOnly){ //landscape
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }else{ //portrait only
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}


/**
 * Writes the image at JPEG quality 100 and replaces any file with the same name. The returned Uri
 * is parsed from the bare absolute path and has no scheme. The function returns null when the file
 * cannot be opened or written.
 */
fun Context.writeImageToDisk(fileName:String, bitmap:Bitmap): Uri?{

    val cw = ContextWrapper(this)
    // private app directory "images"
    val directory = cw.getDir("images", Context.MODE_PRIVATE)
    // image file inside it
    val mypath = File(directory, "$fileName.jpg")

    var fos: OutputStream

    try {
        fos = FileOutputStream(mypath)

        // Use the compress method on the BitMap object to write image to the OutputStream; the
        // stream is closed even if compress or flush throws, and null is then returned.
        fos.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return null


    }
    return Uri.parse(mypath.absolutePath)

}



/**
 * Checks for the file only; the file's contents are not read.
 */
fun Context.checkDiskForImageURI(fileName:String): Uri?{

    val cw = ContextWrapper(this)
    // private app directory "images"
    val directory = cw.getDir("images", Context.MODE_PRIVATE)
    // image file inside it
    val mypath = File(directory, "$fileName.jpg")
    val exists = mypath.exists()

    if (exists){
        return Uri.parse(mypath.absolutePath)
    }else{
        return null
    }
}

fun Context.checkDiskForImageBitmap(fileName:String): Bitmap?{

    val cw = ContextWrapper(this)
    // private app directory "images"
    val directory = cw.getDir("images", Context.MODE_PRIVATE)
    // image file inside it
    val mypath = File(directory, "$fileName.jpg")
    val exists = mypath.exists()

    if (exists){
        // decodeFile returns null if the file exists but cannot be decoded.
        val bitmap =  BitmapFactory.decodeFile(mypath.path)
        return bitmap
    }else{
        return null
    }
}




/**
 * Swaps the extension after the last '.' for ".vtt"; for example "/x/movie.mp4" gives
 * "/x/movie.vtt". With no '.', lastIndexOf gives -1 and substring throws. The caller owns the
 * returned stream and must close it. A failed open is logged, and the function then returns null.
 */
fun Context.getSubtitleSource(filepath: String): InputStream? {

    val path = filepath.substring(0, filepath.lastIndexOf('.'))
    val subSrtPath = "$path.vtt"
    var inputStream: InputStream? = null

    val file = File(subSrtPath)
    if (!file.exists()) {
        Log.d("devTag", "no close caption file "+subSrtPath)
        return null

    }
    try {
        inputStream = FileInputStream(file)
    }catch (e: Exception){
        Log.d("devTag", "exception "+e  )
    }

    return inputStream
}
