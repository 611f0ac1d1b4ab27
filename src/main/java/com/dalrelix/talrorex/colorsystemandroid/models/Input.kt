/*
 * Holds a form input's size, position, label, description, options, type, background, id, default
 * value and an optional nested key table, and moves it through an Android Parcel. writeToParcel
 * and CREATOR must keep the same field order. Each list is prefixed by its size. The nullable key
 * table is prefixed by a 1 or 0 flag.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcel
import android.os.Parcelable

data class Input(
    val height: Int,
    val width: Int,
    val label: String?,
    val description: String,
    val options: ArrayList<String>,
    val type: String?,
    val backGround: String,
    val id: String,
    val default: String,
    val key: ArrayList<ArrayList<String>>?,
    val left: Int,
    val top: Int
): Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(height)
        parcel.writeInt(width)
        parcel.writeString(label)
        parcel.writeString(description)
        // The size is written first so the reader can rebuild exactly that many option strings.
        parcel.writeInt(options.size)
        options.forEach { parcel.writeString(it) }
        parcel.writeString(type)
        parcel.writeString(backGround)
        parcel.writeString(id)
        parcel.writeString(default)
        // A 1 marks that the key table follows. The reader checks this flag before reading any
        // sizes.
        if(key != null) {
            parcel.writeInt(1)
            parcel.writeInt(key.size)
            key.forEach {
                // Each row carries its own size, so rows can differ in length. For example, rows
                // [a,b] and [c,d,e] write 2, 2, a, b, 3, c, d, e after the flag.
                parcel.writeInt(it.size)
                it.forEach { parcel.writeString(it) }
            }
        } else {
            // A lone 0 with nothing after it makes the reader set key to null.
            parcel.writeInt(0)
        }
        parcel.writeInt(left)
        parcel.writeInt(top)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Input> = object: Parcelable.Creator<Input> {
            override fun createFromParcel(source: Parcel): Input {
                return Input(source.readInt(), source.readInt(), source.readString(), source.readString(),
                    source.readInt().let { count -> ArrayList<String>(count).apply { repeat(count) { add(source.readString()) } } },
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    if (source.readInt() != 0) {
                        // Rebuilds the outer list from its count, then rebuilds each row from its
                        // own inner count.
                        source.readInt().let { count -> ArrayList<ArrayList<String>>(count).apply { repeat(count) {
                            add(
                                source.readInt().let { innerCount -> ArrayList<String>(innerCount).apply { repeat(innerCount) { add(source.readString()) } } }) } } } }
                    else { null },
                    source.readInt(), source.readInt())
            }

            override fun newArray(size: Int) = Array<Input?>(size) { null }
        }
    }
}
