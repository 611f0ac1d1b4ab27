/*
 * Carries a titled option with an optional color ID through an Android Parcel. writeToParcel
 * writes the title, then a 0/1 presence flag, and the ID only when it is present.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

//Option
data class OptionItem (
    val title: String,
    val colorID: Int?
) : Parcelable {
    /**
     * Reads the title first and then the presence flag. A flag of 0 skips the second read, so
     * colorID becomes null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        if (colorID != null){
            parcel.writeInt(1)
            parcel.writeInt(colorID)
        }else{
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OptionItem> {
        override fun createFromParcel(parcel: Parcel): OptionItem {
            return OptionItem(parcel)
        }

        override fun newArray(size: Int): Array<OptionItem?> {
            return arrayOfNulls(size)
        }
    }


}
