/*
 * Sets up storage, logging and utility libraries when the process starts, then creates the single
 * LocationService that other code reaches through this Application.
 */
package com.pelreza.xny.manager

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.pelreza.xny.service.LocationService

/**
 * 应用入口：初始化各个库
 */
class App : Application() {
    /**
     * lateinit: reading it before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var locationService: LocationService

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
        Logger.addLogAdapter(AndroidLogAdapter())
        Utils.init(this)
        locationService = LocationService(applicationContext)
    }
}
