/*
 * Holds one activity's state, read by Gson from the JSON keys complete, values and correct_dict.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProjectActivity(@SerializedName("complete") var completed: Boolean?,
					  @SerializedName("values") var values: MutableMap<String, String>?,
					  @SerializedName("correct_dict") var correctDict: MutableMap<String, Int>?) : Parcelable
{
	override fun toString(): String
	{
		return "ProjectActivity(completed=$completed, values=$values, correctDict=$correctDict)"
	}
}
