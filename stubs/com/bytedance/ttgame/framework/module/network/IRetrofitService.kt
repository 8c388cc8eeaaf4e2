// Stand-in for the game SDK's network module: it hands on to the served Retrofit, OkHttp and Gson,
// and calls back on the main looper as the SDK's own library does.
package com.bytedance.ttgame.framework.module.network

import android.os.Handler
import android.os.Looper

import com.bytedance.retrofit2.Call

import g.base.NetResponse
import g.base.ResponseCallback

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofit {
    fun <T> create(service: Class<T>): T
}

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): IRetrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String): IRetrofit {
        val mainThread = Handler(Looper.getMainLooper())
        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor { mainThread.post(it) }
                .addCallAdapterFactory(CallAdapterFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return object : IRetrofit {
            override fun <T> create(service: Class<T>): T = retrofit.create(service)
        }
    }
}

private object CallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) {
            return null
        }
        val responseType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: retrofit2.Call<Any>): Call<Any> = RetrofitCall(call, retrofit.callbackExecutor()!!)
        }
    }
}

private class RetrofitCall<T>(private val call: retrofit2.Call<T>, private val executor: Executor) : Call<T> {
    override fun enqueue(callback: ResponseCallback<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: retrofit2.Call<T>, response: retrofit2.Response<T>) {
                executor.execute { callback.onResponse(this@RetrofitCall, NetResponse(response.code(), response.body())) }
            }

            override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
                executor.execute { callback.onFailure(this@RetrofitCall, t) }
            }
        })
    }
}
