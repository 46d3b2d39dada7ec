/*
 * Holds one recommended playlist entry, with every field nullable. It implements Parcelable by
 * hand, so it can be written to a Parcel and read back.
 */
package com.seltanix.rongle.fragment.home

import android.os.Parcel
import android.os.Parcelable

/**
 * 歌单推荐项数据模型
 * @param img 封面图片URL
 * @param name 歌单名称
 * @param listencnt 收听次数
 */
data class RecommendPlaylistItem(
    val id: String?,
    val name: String?,
    val img: String?,
    val listencnt: String? // 收听次数
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Fields are written in a fixed order that createFromParcel reads back in the same order.
     * Changing one side without the other mixes up the fields. Null strings come back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(img)
        dest.writeString(listencnt)
    }

    companion object CREATOR : Parcelable.Creator<RecommendPlaylistItem> {
        override fun createFromParcel(parcel: Parcel): RecommendPlaylistItem = RecommendPlaylistItem(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        )

        override fun newArray(size: Int): Array<RecommendPlaylistItem?> = arrayOfNulls(size)
    }
}
