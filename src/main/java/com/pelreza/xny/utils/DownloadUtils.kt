/*
 * Downloads a file into the app's external downloads folder on a new background thread, reporting
 * progress on the main thread through the listener set with setOnProgressListener. When the stream
 * ends, the main thread closes the given dialog and, if asked, opens the system installer on the
 * saved file through a FileProvider address whose authority is the package name plus
 * ".fileprovider". A failure is only logged, so the dialog stays open.
 */
package com.pelreza.xny.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import com.orhanobut.logger.Logger
import java.io.File
import java.net.URL

/**
 * 下载安装包：在子线程下载到应用自己的下载目录，在主线程报告进度，完成后关闭对话框并打开安装界面
 */
class DownloadUtils(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read when each posted progress task runs, so a listener set after the download has begun
     * still gets the later updates.
     */
    private var onProgress: ((Float) -> Unit)? = null

    fun setOnProgressListener(listener: (Float) -> Unit) {
        onProgress = listener
    }

    fun downloadAPK(activity: Activity, url: String, fileName: String, install: Boolean, dialog: Dialog) {
        // The target is named only by fileName, so a second download under the same name
        // overwrites the first.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        Thread {
            try {
                val connection = URL(url).openConnection()
                // Progress is bytes so far divided by this length. For example, the first 8192
                // bytes of a 100000-byte body give about 0.082, and the last chunk gives 1.0.
                val total = connection.contentLength.toFloat()
                var done = 0
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var n = input.read(buffer)
                        while (n > 0) {
                            output.write(buffer, 0, n)
                            done += n
                            val fraction = done / total
                            // fraction is a fresh val for each chunk, so each posted task reports
                            // the value of its own chunk rather than the latest one.
                            mainHandler.post { onProgress?.invoke(fraction) }
                            n = input.read(buffer)
                        }
                    }
                }
                // Posted after the last progress task on the same handler, so the dialog closes
                // only after every progress update has run.
                mainHandler.post {
                    dialog.dismiss()
                    if (install) {
                        installApk(activity, file)
                    }
                }
            } catch (e: Exception) {
                Logger.e(e, "下载失败 $url")
            }
        }.start()
    }

    private fun installApk(activity: Activity, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fileUri(activity, file), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}

/** 应用文件的 content:// 地址，供其他应用读写 */
fun fileUri(context: Context, file: File) = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
