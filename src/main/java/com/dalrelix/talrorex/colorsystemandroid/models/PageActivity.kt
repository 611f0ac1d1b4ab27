/*
 * Describes a page's settings and an optional list of inputs, and moves them through a Parcel.
 * writeToParcel emits the five required fields in declaration order. Each nullable field then gets
 * a 0/1 presence flag, and its value follows only when the flag is 1. For inputs, that value is a
 * count followed by each input's own parcel data. The Parcel constructor mirrors this sequence
 * exactly, so adding or reordering a field means changing both sides together.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

//Page components
data class PageActivity(
    val showBegin: Int,
    val guid: String,
    val title: String,
    val showShare: Int,
    val showComplete: Int,
    val canCorrect: Int?,
    val canShowAnswers: Int?,
    val inputs: ArrayList<Input>?
) : Parcelable {
    /**
     * The reads must follow writeToParcel's order. A misplaced read shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
            (if (parcel.readInt() != 0) ArrayList<Input>().apply {
                // The count is read only after a nonzero presence flag. For example, flag 1 and
                // count 2 read two Input records, while flag 0 yields null without reading a
                // count.
                for(i in 0 .. parcel.readInt()-1){
                    add(Input.CREATOR.createFromParcel(parcel))
                }
            } else null)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(showBegin)
        parcel.writeString(guid)
        parcel.writeString(title)
        parcel.writeInt(showShare)
        parcel.writeInt(showComplete)
        if (canCorrect != null){
            parcel.writeInt(1)
            parcel.writeInt(canCorrect)
        }else{
            parcel.writeInt(0)
        }
        if (canShowAnswers != null){
            parcel.writeInt(1)
            parcel.writeInt(canShowAnswers)
        }else{
            parcel.writeInt(0)
        }
        // A null list writes only the flag 0. An empty list writes 1 and then a count of 0, so the
        // two cases stay distinct after reading.
        if (inputs != null){
            parcel.writeInt(1)
            parcel.writeInt(inputs.size)
            inputs.forEach { input ->
                input.writeToParcel(parcel, 0)
            }

        }else{
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PageActivity> {
        override fun createFromParcel(parcel: Parcel): PageActivity {
            return PageActivity(parcel)
        }

        override fun newArray(size: Int): Array<PageActivity?> {
            return arrayOfNulls(size)
        }
    }



}
