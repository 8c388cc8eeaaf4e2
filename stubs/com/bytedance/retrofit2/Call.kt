// Stand-in for the call type of the game SDK's network library; RetrofitService hands it on to
// the served Retrofit.
package com.bytedance.retrofit2

import g.base.ResponseCallback

interface Call<T> {
    fun enqueue(callback: ResponseCallback<T>)
}
