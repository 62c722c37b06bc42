/*
 * Declares one Retrofit GET returning the raw response body as an RxJava Observable, and holds the
 * site's base URL and fixed page URLs.
 */
package com.pelreza.xny.network

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET

interface APIService {

    @GET("/openapi/hybirdappsetting/android")
    fun getSplashData(): Observable<ResponseBody>

    companion object {
        // Relative paths are appended directly to BASE_URL elsewhere, so it has no trailing slash.
        const val BASE_URL = "https://shop.example"
        const val SHOP_URL = "https://shop.example/m/index.html"
        const val CART_URL = "https://shop.example/m/cart.html"
        const val APPOINTMENT_URL = "https://shop.example/m/resthome-reservations.html"
        const val MINE_URL = "https://shop.example/m/my.html"

    }

}
