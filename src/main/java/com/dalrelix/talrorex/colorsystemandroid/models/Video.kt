/*
 * Gson and Parcelable model of a video, read from the JSON keys label and file, with equality
 * based on both fields.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Video(@SerializedName("label") val label: String?, @SerializedName("file") val fileTag: String) : Parcelable
{
	override fun equals(other: Any?): Boolean
	{
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as Video

		if (label != other.label) return false
		if (fileTag != other.fileTag) return false

		return true
	}

	override fun hashCode(): Int
	{
		// Adds the two fields' hashes; a null label hashes to 0 through Kotlin's null-safe
		// hashCode.
		var result = label.hashCode()
		result += fileTag.hashCode()
		return result
	}

	override fun toString(): String
	{
		return "Video(label=$label, fileTag=$fileTag)"
	}
}
