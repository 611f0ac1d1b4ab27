/*
 * Holds a sheet's title, guid, history index, section and point data, and copies it to and from an
 * Android Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in the same
 * order.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class DiagramSheet(
    var title: String,
    val guid: String,
    var historyIndex: Int,
    val section: Int,
    var pointData: ArrayList<PointData>
): Parcelable{
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(guid)
        parcel.writeInt(historyIndex)
        parcel.writeInt(section)
        // The list size is written first so the reader knows how many PointData records follow.
        parcel.writeInt(pointData.size)
        pointData.forEach { it.writeToParcel(parcel,0) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiagramSheet> = object: Parcelable.Creator<DiagramSheet> {
            override fun createFromParcel(source: Parcel): DiagramSheet {
                // Reads the fields in the order they were written. The count read first sizes the
                // list and sets how many PointData entries are rebuilt, each by PointData's own
                // CREATOR.
                return DiagramSheet(source.readString(),source.readString(),source.readInt(),source.readInt(),
                    source.readInt().let { count -> ArrayList<PointData>(count).apply { repeat(count) { add(
                        PointData.CREATOR.createFromParcel(source)
                    ) } } })
            }

            override fun newArray(size: Int) = Array<DiagramSheet?>(size) { null }
        }
    }
}
