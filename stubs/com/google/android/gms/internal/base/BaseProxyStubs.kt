// Stand-in for the Play services binder proxy base and its parcel helper.
package com.google.android.gms.internal.base

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

open class zaa(private val remote: IBinder, private val descriptor: String) {
    fun zaa(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun zad(code: Int, data: Parcel) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

object zac {
    fun zac(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
