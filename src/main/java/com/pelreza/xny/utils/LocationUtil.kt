/*
 * Requests a single device location for a web page and returns it through a JS bridge response
 * callback. startLocation saves the page's callback in shared object state, gets the application's
 * LocationService, attaches the listener and starts the service. On the first fix, the listener
 * stops the service, logs a readable summary and sends a JSON object of coordinates and address
 * fields to whichever callback was saved last. startLocation must run before any fix arrives,
 * because the listener dereferences the stored service without a null check.
 */
package com.pelreza.xny.utils

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.logger.Logger
import com.pelreza.xny.manager.App
import com.pelreza.xny.service.LocationService

/**
 * 定位工具，将定位结果回调给网页
 */
object LocationUtil {

    /**
     * Taken from the App instance on each startLocation call and null until the first call, so
     * stopLocation does nothing before then.
     */
    private var locationService: LocationService? = null
    private var requestLocationAlways: String? = null
    /**
     * Only one pending callback is held: a second startLocation before the first fix replaces it,
     * and the earlier caller receives nothing.
     */
    private var callback: WVJBWebView.WVJBResponseCallback? = null

    /**
     * One listener instance is shared by every request, so repeated startLocation calls pass the
     * same object to registerListener each time.
     */
    private val mListener = object : BDAbstractLocationListener() {

        /**
         * 定位请求回调函数
         * @param location 定位结果
         */
        override fun onReceiveLocation(location: BDLocation?) {
            Logger.d(requestLocationAlways.toString())
            // Stopping before handling the result makes each start a one-shot request, so the
            // service does not keep producing fixes after the page has its answer.
            locationService!!.stop()
            // A null result or a server-error type is dropped, and the web callback is not invoked
            // for it.
            if (null != location && location.locType != BDLocation.TypeServerError) {
                // This text summary is built only for logging; the web page receives the JSON
                // object built below.
                val sb = StringBuffer(256)
                sb.append("time : ")
                sb.append(location.time)
                sb.append("\nlocType : ")// 定位类型
                sb.append(location.locType)
                sb.append("\nlocType description : ")// *****对应的定位类型说明*****
                sb.append(location.locTypeDescription)
                sb.append("\nlatitude : ")// 纬度
                sb.append(location.latitude)
                sb.append("\nlontitude : ")// 经度
                sb.append(location.longitude)
                sb.append("\nradius : ")// 半径
                sb.append(location.radius)
                sb.append("\nCountryCode : ")// 国家码
                sb.append(location.countryCode)
                sb.append("\nCountry : ")// 国家名称
                sb.append(location.country)
                sb.append("\ncitycode : ")// 城市编码
                sb.append(location.cityCode)
                sb.append("\ncity : ")// 城市
                sb.append(location.city)
                sb.append("\nDistrict : ")// 区
                sb.append(location.district)
                sb.append("\nStreet : ")// 街道
                sb.append(location.street)
                sb.append("\naddr : ")// 地址信息
                sb.append(location.addrStr)
                sb.append("\nUserIndoorState: ")// *****返回用户室内外判断结果*****
                sb.append(location.userIndoorState)
                sb.append("\nDirection(not all devices have value): ")
                sb.append(location.direction)// 方向
                sb.append("\nlocationdescribe: ")
                sb.append(location.locationDescribe)// 位置语义化信息
                sb.append("\nPoi: ")// POI信息
                // POI names are appended with a semicolon after each, so two POIs named A and B
                // give "A;B;".
                if (location.poiList != null && !location.poiList.isEmpty()) {
                    val size = location.poiList.size
                    for (i in 0 until size) {
                        val p = location.poiList[i]
                        sb.append(p.getName() + ";")
                    }
                }
                // Extra logged fields depend on the fix type: speed, satellite count, altitude and
                // GPS quality for GPS fixes, or altitude (when present) and operator for network
                // fixes.
                if (location.locType == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ")
                    sb.append(location.speed)// 速度 单位：km/h
                    sb.append("\nsatellite : ")
                    sb.append(location.satelliteNumber)// 卫星数目
                    sb.append("\nheight : ")
                    sb.append(location.altitude)// 海拔高度 单位：米
                    sb.append("\ngps status : ")
                    sb.append(location.gpsAccuracyStatus)// *****gps质量判断*****
                    sb.append("\ndescribe : ")
                    sb.append("gps定位成功")
                } else if (location.locType == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    if (location.hasAltitude()) {// *****如果有海拔高度*****
                        sb.append("\nheight : ")
                        sb.append(location.altitude)// 单位：米
                    }
                    sb.append("\noperationers : ")// 运营商信息
                    sb.append(location.operators)
                    sb.append("\ndescribe : ")
                    sb.append("网络定位成功")
                } else if (location.locType == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ")
                    sb.append("离线定位成功，离线定位结果也是有效的")
                } else if (location.locType == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ")
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因")
                } else if (location.locType == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ")
                    sb.append("网络不同导致定位失败，请检查网络是否通畅")
                } else if (location.locType == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ")
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机")
                }
                Logger.d("123=$sb"
                        , sb.toString())
                // Only these nine keys reach the page, so time, radius and fix type are logged but
                // not sent; "poi" holds the POI list object itself rather than the joined names.
                val jsonObject = JSONObject()
                jsonObject.put("longitude", location.longitude)
                jsonObject.put("latitude", location.latitude)
                jsonObject.put("country", location.country)
                jsonObject.put("city", location.city)
                jsonObject.put("district", location.district)
                jsonObject.put("street", location.street)
                jsonObject.put("addr", location.addrStr)
                jsonObject.put("locationdescribe", location.locationDescribe)
                jsonObject.put("poi", location.poiList)
                Logger.d(jsonObject)

                // Null until startLocation has run; the saved callback stays in place for later
                // fixes until another startLocation replaces it.
                if (callback != null) {
                    callback!!.callback(jsonObject)
                }
            }
        }
    }

    /**
     * The callback and service are stored before start because the listener reads both when a fix
     * arrives. Each call also resets the service to its default client option.
     */
    fun startLocation(context: Activity, callback: WVJBWebView.WVJBResponseCallback) {
        LocationUtil.callback = callback

        locationService = (context.getApplication() as App).locationService
        locationService!!.registerListener(mListener)
        locationService!!.setLocationOption(locationService!!.defaultLocationClientOption)
        locationService!!.start()
    }

    /**
     * Does nothing if startLocation has never run. It does not clear the saved callback or
     * unregister the listener.
     */
    fun stopLocation() {
        locationService?.stop()
    }
}
