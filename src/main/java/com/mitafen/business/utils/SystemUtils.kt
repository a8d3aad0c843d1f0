/*
 * Stateless device helpers, most of them reading from the App singleton. They cover screen size,
 * network presence, resolving a content Uri to a file path, phone-number checks and the version
 * code and name. They also install an APK through a file or FileProvider Uri and save a Bitmap as
 * a JPEG that the media scanner is told about.
 */
package com.mitafen.business.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider

import com.mitafen.business.App

import java.io.File
import java.io.FileOutputStream

object SystemUtils {
    /**
     * 获取屏幕宽高
     */
    fun getScreenSize(context: Context, f: (width: Int, height: Int) -> Unit){
        // The size is passed to the callback instead of being returned and is in pixels for the
        // given context's current display metrics.
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        f(width,height)
    }

    /**
     * 检查网络是否连接
     */
    fun isNetworkConnected(): Boolean{
        val connectivityManager = App.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only checks that some active network exists, not that it reaches any server.
        return connectivityManager.activeNetworkInfo != null
    }

    /**
     * 获取真实路径
     */
    fun getRealFilePath(uri: Uri): String?{
        val filePath: String?
        val cursor: Cursor? = App.instance.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA),
                null, null, null)
        // Null results from three cases: the query returned no cursor, it returned no rows, or the
        // DATA column is absent. Only the first row is read.
        when {
            cursor == null -> filePath = null
            cursor.moveToFirst() -> {
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                filePath = if (index > -1) cursor.getString(index) else null
            }
            else -> filePath = null
        }
        cursor?.close()
        return filePath
    }

    /**
     * 判断字符串是否为手机号
     */
    fun isPhone(phone: String): Boolean{
        // Only the prefix and length are checked, so any 11-character string starting with "1",
        // such as "13812345678", passes.
        return phone.startsWith("1") && phone.length == PhoneLength
    }

    const val PhoneLength = 11

    /**
     * 获取版本号
     */
    fun getVersionCode(): String{
        // The integer version code is returned as its decimal text, for example 12 becomes "12".
        return App.instance.packageManager.getPackageInfo(App.instance.packageName,0).versionCode.toString()
    }

    /**
     * 获取版本名称
     */
    fun getVersionName(): String{
        return App.instance.packageManager.getPackageInfo(App.instance.packageName,0).versionName
    }

    /**
     * 安装APK
     */
    fun installApk(file: File, activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.mitafen.business.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else uri = Uri.fromFile(file)

        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK starts the installer in its own task, and the calling activity is finished
        // right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * 保存图片到本地相册
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap) {
        // Saves into an "mitafen" folder at the external storage root. mkdir creates only that
        // one level.
        val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "mitafen" // 保存目录
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdir()
        }

        // The millisecond timestamp keeps file names distinct across saves made at different
        // times.
        val fileName = "${System.currentTimeMillis()}.jpg"
        val file = File(dir, fileName)
        // Writes at quality 100; use closes the stream even if compress throws.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }

        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))) // 将文件插入系统相册
        ToastUtils.show(context, "保存成功") // 提示保存成功
    }
}
