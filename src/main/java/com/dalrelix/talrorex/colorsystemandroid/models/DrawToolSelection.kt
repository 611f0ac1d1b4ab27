/*
 * Holds a drawing tool's title, image file ID, current color, color list, angle and tool type, and
 * copies it through an Android Parcel. writeToParcel and CREATOR must use one fixed field order.
 * The color list is prefixed by its length, and the enum is stored by its name.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType

data class DrawToolSelection(val title: String, val imageFileID: Int, var color: Int, var colors: ArrayList<Int>, var angle: Int, val type: DrawViewToolType): Parcelable{
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(imageFileID)
        parcel.writeInt(color)
        // The count comes before the colors, so an empty list writes only a 0.
        parcel.writeInt(colors.size)
        colors.forEach{parcel.writeInt(it)}
        parcel.writeInt(angle)
        // The type is stored by name so valueOf can restore it. A name that matches no constant
        // makes valueOf throw.
        parcel.writeString(type.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawToolSelection> = object: Parcelable.Creator<DrawToolSelection> {
            override fun createFromParcel(source: Parcel): DrawToolSelection {
                // Reads the title, image ID and color, then the color count and that many colors,
                // then the angle and the type name.
                return DrawToolSelection(source.readString(),source.readInt(),source.readInt(),
                    source.readInt().let { count -> ArrayList<Int>(count).apply { repeat(count) { add(
                        source.readInt()
                    ) } } },source.readInt(), DrawViewToolType.valueOf(source.readString()))
            }

            override fun newArray(size: Int) = Array<DrawToolSelection?>(size) { null }
        }
    }

}
