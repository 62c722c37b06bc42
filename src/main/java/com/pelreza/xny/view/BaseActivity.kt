/*
 * Gives every screen a shared "ExitApp" broadcast receiver, so one call can bring the app back to
 * its main screen. jumpMain broadcasts an index. Every registered activity other than MainActivity
 * finishes itself, while MainActivity passes the index to setCheck. Receivers are registered in
 * onCreate and removed in onDestroy.
 */
package com.pelreza.xny.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.pelreza.xny.MainActivity

/**
 * 基类Activity
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * 退出应用广播
     */
    private val switchReceiver = object : BroadcastReceiver() {
        override fun onReceive(cont: Context, intent: Intent) {
            if (this@BaseActivity is MainActivity) {
                // -1 is used when the broadcast carries no index extra.
                val index = intent.getIntExtra("index", -1)
                this@BaseActivity.setCheck(index)
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // 注册总体广播
            val intentFilter = IntentFilter()
            intentFilter.addAction("ExitApp")
            registerReceiver(switchReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unregistering here matches the registration in onCreate, so a destroyed activity no longer
     * reacts to the broadcast.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 注销广播接收器
        unregisterReceiver(switchReceiver)
    }

    /**
     * 切换到主页面
     */
    fun jumpMain(index: Int) {
        val intent = Intent()
        intent.action = "ExitApp"
        intent.putExtra("index", index)
        sendBroadcast(intent)
    }
}
