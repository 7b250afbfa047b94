package com.mitera.kassa.lite.api.dara.payment

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.dara.DaraPayload

open class DaraPayment :
        DaraPayload {

    constructor() : super()

    /**
     * The parcel is ignored here. createFromParcel fills the fields through readFromParcel once
     * the object exists.
     */
    constructor(parcel: Parcel) : this()

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DaraPayment> {
        override fun createFromParcel(parcel: Parcel): DaraPayment {
            return DaraPayment(parcel).apply { readFromParcel(parcel) }
        }

        override fun newArray(size: Int): Array<DaraPayment?> {
            return arrayOfNulls(size)
        }
    }
}
