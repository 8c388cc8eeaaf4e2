// Stand-in for the callback of the game SDK's network library.
package g.base

import com.bytedance.retrofit2.Call

interface ResponseCallback<T> {
    fun onResponse(call: Call<T>?, result: NetResponse<T>?)

    fun onFailure(call: Call<T>?, t: Throwable)
}
