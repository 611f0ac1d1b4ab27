/*
 * Parcels a mutable pair of floats, x first and then y.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class DataPoint (var x: Float, var y: Float) : Parcelable {

    companion object CREATOR : Parcelable.Creator<DataPoint> {
        override fun createFromParcel(parcel: Parcel): DataPoint {
            // Kotlin evaluates arguments left to right, so the first float read becomes x and the
            // second becomes y, matching the write order.
            return DataPoint(parcel.readFloat(), parcel.readFloat())
        }

        override fun newArray(size: Int): Array<DataPoint?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeFloat(x)
            writeFloat(y)
        }
    }


}
