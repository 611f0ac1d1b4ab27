/*
 * Holds a list of DataPoint values, the integers dT and tC, an integer list clr and a float angle,
 * and carries them through a Parcel. Each list is written as its size followed by its elements.
 * The Parcel constructor reads back in the same order: points, dT, tC, clr, angle. equals and
 * hashCode both use all five fields.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class PointData (
    var pts: ArrayList<DataPoint>,
    var dT: Int,
    var tC: Int,
    var clr: ArrayList<Int>,
    var angle: Float
) : Parcelable {
    constructor(parcel: Parcel) : this(
        ArrayList<DataPoint>().apply {
            // Each point is rebuilt by DataPoint's createFromParcel, consuming exactly the data
            // its writeToParcel produced.
            for(i in 0 .. parcel.readInt()-1){
                add(DataPoint.createFromParcel(parcel))
            }
        },
        parcel.readInt(),
        parcel.readInt(),
        ArrayList<Int>().apply {
            for(i in 0 .. parcel.readInt()-1){
                add(parcel.readInt())
            }
        },
        parcel.readFloat()
    )


    /**
     * Two objects are equal only when their classes match and all five fields match, with the
     * lists compared element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PointData

        if (pts != other.pts) return false
        if (dT != other.dT) return false
        if (tC != other.tC) return false
        if (clr != other.clr) return false
        // angle is compared with compareTo instead of ==.
        if (angle.compareTo(other.angle) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash. For example, a pts hash of 1
        // and dT of 2 give 31*1+2=33.
        var result = pts.hashCode()
        result = 31 * result + dT.hashCode()
        result = 31 * result + tC.hashCode()
        result = 31 * result + clr.hashCode()
        result = 31 * result + angle.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pts.size)
        pts.forEach { points ->
            points.writeToParcel(parcel, 0)
        }
        parcel.writeInt(dT)
        parcel.writeInt(tC)
        parcel.writeInt(clr.size)
        clr.forEach { integer ->
            parcel.writeInt(integer)
        }
        parcel.writeFloat(angle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PointData> {
        override fun createFromParcel(parcel: Parcel): PointData {
            return PointData(parcel)
        }

        override fun newArray(size: Int): Array<PointData?> {
            return arrayOfNulls(size)
        }
    }
}
