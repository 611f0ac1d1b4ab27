/*
 * Asks the Play Store for the published version name through GooglePlayVersionControlAsyncTask,
 * using the store's web page URL. It then compares that name with the installed versionName and,
 * when they differ, shows an alert on the UI thread whose update button opens the store listing.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.dalrelix.talrorex.colorsystemandroid.api_calls.GooglePlayVersionControlAsyncTask
import edu.talrorex.colorsystem.R
import org.jetbrains.anko.runOnUiThread

object GoogleVersionControl {
    private const val appPackageName = "edu.talrorex.colorsystem"
    private const val googlePlayDeepLink = "market://details?id=$appPackageName"
    private const val webPlayStore = "https://play.google.com/store/apps/details?id=$appPackageName"


    fun checkVersion(context: Context){
		// Called with the version the task found; a null result skips the check without any
		// message.
		val onGetVersion = { versionFromGoogle:String?
			->
			if(versionFromGoogle != null){
				try {
					val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
					// Compared as plain strings, so any difference at all brings up the dialog.
					if(versionFromGoogle != pInfo.versionName) {
						// Inside this block the receiver is the Context, so startActivity,
						// getString and AlertDialog.Builder(this) all use it.
						context.runOnUiThread {
							val onClickListener = DialogInterface.OnClickListener { _, _ ->
								try {
									startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayDeepLink)))
								} catch (anfe: ActivityNotFoundException) {
									startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webPlayStore)))
								}
							}

							val ad:AlertDialog = AlertDialog.Builder(this).apply {
								setTitle(getString(R.string.app_not_up_to_date))
								setPositiveButton(R.string.update, onClickListener)
								setNegativeButton(R.string.dismiss, null)
							}.create()

							ad.show()
						}

					} else {
						Log.d("devTag", "app up to date!")
					}
				} catch (e: PackageManager.NameNotFoundException) {
					e.printStackTrace()
				}
			}
		}

		GooglePlayVersionControlAsyncTask(webPlayStore, onGetVersion).execute("")
    }

}
