/*
 * Shows a splash screen whose image comes from a server. The response is fetched on an IO thread,
 * then parsed on the main thread into an image URL that Picasso loads into the view, and the
 * screen closes three seconds later. A failed request starts the same three-second timer, so the
 * splash closes whether or not an image arrives.
 */
package com.pelreza.xny.view.cpa

import android.os.Bundle

import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import com.pelreza.xny.R
import com.pelreza.xny.network.APIService
import com.pelreza.xny.network.RetrofitClient
import com.pelreza.xny.view.BaseActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_splash.*

import okhttp3.ResponseBody

class SplashActivity : BaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        getNetData()
    }

    private fun getNetData() {
        RetrofitClient.getInstance("http://api.example")
                .create(APIService::class.java)
                .getSplashData()

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBody> { responseBody ->
                    val jsonObject = JSONObject.parseObject(responseBody.string())
                    // A missing key or a body that is not JSON throws here; RxJava 2 passes that
                    // to the error consumer below, which still schedules the close.
                    val url = jsonObject.getJSONObject("data").getJSONObject("Android_StartPicture2x").getString("default")
                    Logger.d(url)
                    Picasso.with(this@SplashActivity).load(url).into(iv)
                    stop3second()
                }, Consumer<Throwable> { throwable ->
                    stop3second()
                    Logger.e(throwable.message)
                    throwable.printStackTrace()
                })
    }

    private fun stop3second() {
        Observable.timer(3, TimeUnit.SECONDS).subscribe(Consumer<Long> { startMain() }, Consumer<Throwable> { startMain() })
    }

    private fun startMain() {
        finish()
    }
}
