/*
 * Groups option items under a section title and writes them to a Parcel in this order: title, item
 * count, then each item's fields back to back. The Parcel constructor reads the count and rebuilds
 * that many items through OptionItem's Parcel constructor. Because no per-item length is stored,
 * both sides must keep the same field order.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

//Sectionalized group of options
data class OptionSection (
    val title: String,
    val options: ArrayList<OptionItem>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        ArrayList<OptionItem>().apply {
            // A count of 0 gives the empty range 0..-1, so no items are read.
            for(i in 0 .. parcel.readInt()-1){
                add(OptionItem(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(options.size)
        options.forEach{ option->
            option.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OptionSection> {
        override fun createFromParcel(parcel: Parcel): OptionSection {
            return OptionSection(parcel)
        }

        override fun newArray(size: Int): Array<OptionSection?> {
            return arrayOfNulls(size)
        }
    }

}
