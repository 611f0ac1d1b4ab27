/*
 * Parcels a list of Chapter as its size followed by each chapter in order. Chapter's own writer
 * and reader decide how each chapter is laid out.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class ChaptersJSONDictionary (
        val chapters: ArrayList<Chapter>
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ChaptersJSONDictionary> {
        override fun createFromParcel(parcel: Parcel): ChaptersJSONDictionary {
            // The count written first sizes the list and bounds the loop; a count of zero gives an
            // empty list.
            val count = parcel.readInt()
            val chapters = ArrayList<Chapter>(count)
            for (i in 0 until count) {
                chapters.add(Chapter.CREATOR.createFromParcel(parcel))
            }
            return ChaptersJSONDictionary(chapters)
        }

        override fun newArray(size: Int): Array<ChaptersJSONDictionary?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(chapters.size)
        chapters.forEach { it.writeToParcel(parcel, 0) }
    }
}
