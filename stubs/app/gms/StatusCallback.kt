// Stand-in for a Play-services status callback binder: the service calls back with a status code,
// and 0 completes the task while any other code fails it.
package app.gms

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

class StatusCallback(private val source: TaskCompletionSource<Any?>, kind: Int) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        val status = data.readInt()
        if (status == 0) source.trySetResult(null) else source.trySetException(ApiException(Status(status)))
        return true
    }
}
