/*
 * Builds one shared Retrofit instance that uses an OkHttp client with 20-second connect and write
 * timeouts, Gson conversion and RxJava2 call adapters. Callers get it through getInstance and then
 * call create to obtain implementations of their service interfaces. The instance is built once
 * with double-checked locking, so only the base URL from the first call is used.
 */
package com.pelreza.xny.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor(url: String) {

    /**
     * In seconds. No read timeout is set here, so OkHttp's default read timeout applies.
     */
    private val timeOut: Long = 20 //超时时间
    private val url: String
    private var retrofit: Retrofit? = null
    private var okHttpClient: OkHttpClient

    init {
        this.url = url

        okHttpClient = OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .build()

        retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //配置rxjava
                .baseUrl(this.url)
                .build()

    }

    /**
     * A null service class throws a RuntimeException instead of reaching Retrofit. The init block
     * always assigns retrofit, so the !! holds after construction.
     */
    fun <T> create(service: Class<T>?): T {
        if (service == null) {
            throw RuntimeException("Api service is null!")
        }
        return retrofit!!.create<T>(service)
    }


    companion object {

        @Volatile
        private var instance: RetrofitClient? = null

        fun getInstance(baseUrl: String): RetrofitClient {
            if (instance == null) {
                synchronized(RetrofitClient::class) {
                    if (instance == null) {
                        instance = RetrofitClient(baseUrl)
                    }
                }
            }
            return instance!!
        }
    }

}
