/*
 * Drives taking a photo and cropping it through other apps' activities, and encodes the resulting
 * bitmap for the web page. The photo always goes to one fixed file, which cropImg then hands to
 * crop. cropImg is therefore meaningful only after the camera has reported success for request
 * 102, and each new photo overwrites the last.
 */
package com.pelreza.xny.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 拍照、裁剪图片，并把图片转成 Base64
 */
object ImageUtils {

    private fun photoFile(activity: Activity) = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg")

    /** 打开相机，照片存到应用的文件里，结果请求码 102 */
    fun photoGraph(activity: Activity) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(activity, photoFile(activity)))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, 102)
    }

    /** 裁剪刚拍的照片 */
    fun cropImg(activity: Activity) {
        crop(activity, fileUri(activity, photoFile(activity)))
    }

    /** 系统裁剪，裁好的图片放在返回的 "data" 里，结果请求码 103 */
    fun crop(activity: Activity, uri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra("crop", "true")
        // Equal aspect values and a 300 by 300 output ask for a square crop. return-data puts the
        // bitmap itself in the result instead of a file.
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 300)
        intent.putExtra("outputY", 300)
        intent.putExtra("return-data", true)
        activity.startActivityForResult(intent, 103)
    }

    fun convertIconToString(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect. NO_WRAP leaves out line breaks so
        // the text can go straight into a data URL.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
