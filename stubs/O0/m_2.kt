// Stand-in for a Play-services AIDL proxy base: b() starts a request parcel with the interface
// token, c(code, data) sends it to the remote binder and reads back any remote exception.
package O0

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

class m_2(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun b(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun c(code: Int, data: Parcel) {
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
