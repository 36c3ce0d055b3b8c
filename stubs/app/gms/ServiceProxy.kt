// Stand-in for a Play-services AIDL proxy base: obtainData() starts a request parcel with the
// interface token, transact(code, data) sends it to the remote binder and reads back any remote
// exception.
package app.gms

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

class ServiceProxy(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun transact(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
