/*
 * Builds the one Retrofit HttpApi proxy that network calls go through. The client, logging
 * interceptor, base URL, converter and call adapter are computed getters that create a new object
 * on each read. The api block reads them only once, on first access, so later changes to their
 * inputs are not seen. App.instance must be ready before api is first touched, because the cache
 * directory and the debuggable flag come from it.
 */
package com.mitafen.business.model.http

import android.content.pm.ApplicationInfo
import android.util.Log
import com.mitafen.business.App
import com.google.gson.GsonBuilder
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpRequest {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first readers share one built instance.
     */
    val api: HttpApi by lazy {
        Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl!!)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .build()
                .create(HttpApi::class.java)
    }

    private val client: OkHttpClient
        get() {
            val cacheDir = File(App.instance.cacheDir, "http")
            // 10 * 1024 * 1024 = 10,485,760 bytes, or 10 MiB, of disk cache under cacheDir/http.
            val maxCacheSize = 10L * 1024 * 1024
            val cache = Cache(cacheDir, maxCacheSize)
            return OkHttpClient.Builder()
                    .cache(cache)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(5L, TimeUnit.SECONDS)
                    .writeTimeout(5L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(interceptor)
                    .build()
        }

    private val interceptor: HttpLoggingInterceptor
        get() {
            val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> Log.d("HttpRequest", message) })
            // Bodies carry passwords and tokens: they are logged by a debuggable build alone.
            interceptor.level = if (App.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            return interceptor
        }

    private val baseUrl: HttpUrl?
        get() = HttpUrl.parse(System.getProperty("mitafen.baseUrl", "https://mall.example/"))

    private val converterFactory: GsonConverterFactory
        get() = GsonConverterFactory.create(GsonBuilder().create())

    private val callAdapterFactory: RxJava2CallAdapterFactory
        get() = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
}
