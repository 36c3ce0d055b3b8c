// Stand-in for the minified Play-services request parcelable BridgeMessageHandler's remote call
// sends: its fields travel as a Bundle.
package app.gms

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class RemoteRequest(@JvmField val fields: Bundle) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(fields)
    }
}
