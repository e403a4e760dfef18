// Stand-in for the Play services client base (returns the service it was given) and for TelemetryData.
package com.google.android.gms.common.internal

import android.os.Parcel
import android.os.Parcelable

open class f_2(val service: Any?)

class u_2(private val telemetryConfigVersion: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(telemetryConfigVersion)

    override fun describeContents() = 0
}
