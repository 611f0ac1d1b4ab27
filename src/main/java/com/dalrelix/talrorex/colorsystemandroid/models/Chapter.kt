/*
 * Parcels a chapter with a title, start and end integers, and an optional list of Section. A
 * leading 1 or 0 flag tells the reader whether a section count and the sections follow. Because of
 * this flag, a null list comes back as null rather than as an empty list.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class Chapter (val title: String,
                    val start: Int,
                    val end: Int,
                    val sections: ArrayList<Section>?) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Chapter> {
        override fun createFromParcel(parcel: Parcel): Chapter {
            val title = parcel.readString()
            val start = parcel.readInt()
            val end = parcel.readInt()
            var sections: ArrayList<Section>? = null
            // Flag 0 means sections was null when written; an empty but present list writes 1 and
            // then a count of 0.
            if (parcel.readInt() != 0) {
                val count = parcel.readInt()
                sections = ArrayList(count)
                for (i in 0 until count) {
                    // Finds Section's creator by reflection on a field named CREATOR, so that
                    // field must stay reachable under that exact name or this lookup throws.
                    sections.add((Section::class.java.getField("CREATOR").get(null) as Parcelable.Creator<*>).createFromParcel(parcel) as Section)
                }
            }
            return Chapter(title, start, end, sections)
        }

        override fun newArray(size: Int): Array<Chapter?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(start)
        parcel.writeInt(end)
        if (sections != null) {
            parcel.writeInt(1)
            parcel.writeInt(sections.size)
            sections.forEach { it.writeToParcel(parcel, 0) }
        } else parcel.writeInt(0)
    }
}
