/*
 * Wraps one Baidu LocationClient per instance. Callers register listeners, set options and start
 * or stop, and every call goes to that same client.
 */
package com.pelreza.xny.service

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

/**
 * 定位服务，封装百度定位的 LocationClient
 */
class LocationService(context: Context) {
    private val client = LocationClient(context)

    /** 经纬度使用百度坐标，并带上地址 */
    val defaultLocationClientOption: LocationClientOption
        get() {
            val option = LocationClientOption()
            option.coorType = "bd09ll"
            option.setIsNeedAddress(true)
            return option
        }

    fun registerListener(listener: BDAbstractLocationListener) {
        client.registerLocationListener(listener)
    }

    fun setLocationOption(option: LocationClientOption) {
        client.setLocOption(option)
    }

    fun start() {
        client.start()
    }

    fun stop() {
        client.stop()
    }
}
