/*
 * Turns a map from string keys to lists of PageActivity into a parcel and rebuilds it in the same
 * order. The parcel holds the entry count, then for each entry its key, its list length and the
 * items that PageActivity writes itself. createFromParcel must read these fields in exactly the
 * order writeToParcel writes them, or every later read shifts.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class ActivitiesJSONDictionary(
        val activities: Map<String, MutableList<PageActivity>>
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ActivitiesJSONDictionary> {
        override fun createFromParcel(parcel: Parcel): ActivitiesJSONDictionary {
            val activitiesCount = parcel.readInt()
            // LinkedHashMap keeps entries in the order they are read, so iteration matches the
            // order used when writing.
            val activities = LinkedHashMap<String, MutableList<PageActivity>>(activitiesCount)
            for (i in 0 until activitiesCount) {
                val key = parcel.readString()
                val activityCount = parcel.readInt()
                activities.put(key, ArrayList<PageActivity>(activityCount).apply {
                    for (j in 0 until activityCount) {
                        // Each item reads its own bytes from the shared parcel position before the
                        // next item is read.
                        add(PageActivity.CREATOR.createFromParcel(parcel))
                    }
                })
            }
            return ActivitiesJSONDictionary(activities)
        }

        override fun newArray(size: Int): Array<ActivitiesJSONDictionary?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(activities.size)
        activities.forEach { (key, valuesList) ->
            parcel.writeString(key)
            parcel.writeInt(valuesList.size)
            valuesList.forEach {
                it.writeToParcel(parcel, 0)
            }
        }
    }
}
