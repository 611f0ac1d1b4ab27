/*
 * Parcels a titled collection with a guid and a list of DiagramSheet, written as title, guid,
 * sheet count, and then each sheet through DiagramSheet itself. CREATOR reads the same sequence in
 * the same order. Adding a field therefore means changing both sides the same way.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class DiagramCollection (
        var title: String,
        val guid: String,
        var sheetList: ArrayList<DiagramSheet>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(title)
            writeString(guid)
            writeInt(sheetList.size)
            // All sheets share one parcel, so each must write exactly what DiagramSheet's CREATOR
            // reads back.
            sheetList.forEach{it.writeToParcel(parcel, 0)}
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DiagramCollection> {
        override fun createFromParcel(parcel: Parcel): DiagramCollection {
            return with (parcel) {
                val title = readString()
                val guid = readString()
                val sheetCount = readInt()
                val sheetList = ArrayList<DiagramSheet>(sheetCount)
                for (i in 0 until sheetCount){
                    sheetList.add(DiagramSheet.CREATOR.createFromParcel(parcel))
                }
                DiagramCollection(title, guid, sheetList)
            }
        }

        override fun newArray(size: Int): Array<DiagramCollection?> {
            return arrayOfNulls(size)
        }
    }
}
