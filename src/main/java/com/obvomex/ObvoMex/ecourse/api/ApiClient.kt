/*
 * Builds one shared OkHttp client that adds a JSON content type and token, key and signature
 * headers to every request, plus a Retrofit ApiService bound to that client. The interceptor reads
 * Prefs and Constants on each call, so header values follow the stored login info at request time.
 * Both lazy values are created on first access and then reused.
 */
package com.obvomex.ObvoMex.ecourse.api

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * The lazy delegate's default synchronized mode means callers that race on first access still
     * share one client.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().run {
            addInterceptor(Interceptor { chain ->
                val originalRequest = chain.request()
                val originalHttpUrl = originalRequest.url
                val tAuthTokenHeaderKey = "T-AuthToken"
                val tApiKeyHeaderKey = "T-APIKey"
                val tApiSignatureHeaderKey = "T-APISignature"
                val tLoginAuthInfo = Prefs.tLoginAuthInfo
                val charset = Charset.forName("UTF-8")
                var tKey = Constants.tAppId
                var tValue = BuildConfig.t_key

                // Stored login info is split at its first colon, and the part before it becomes
                // the key: "abc:xyz" gives "abc". Input with no colon, or with nothing before it
                // such as ":xyz", yields an empty string, so the build key is used instead.
                if (tLoginAuthInfo.isNotEmpty()) {
                    tKey = Constants.tAppId
                    tValue = tLoginAuthInfo.substringBefore(":", "")
                    if (tValue.isEmpty()) {
                        tValue = BuildConfig.t_key
                    }
                }
                var authToken = tKey
                var apiKey = tValue
                // Debug builds discard the values chosen above and send the ones stored in Prefs.
                if (BuildConfig.DEBUG) {
                    authToken = Prefs.authorization
                    apiKey = Prefs.t_key
                }
                val apiSignature = ""

                val requestBuilder: Request.Builder =
                    originalRequest.newBuilder()
                        .header("Content-Type", "application/json")
                        .header(tAuthTokenHeaderKey, authToken).removeHeader("Authorization")
                        .header(tApiKeyHeaderKey, apiKey).removeHeader("X-API-KEY")
                        .header(tApiSignatureHeaderKey, apiSignature)
                        .url(originalHttpUrl)
                val response = chain.proceed(requestBuilder.build())
                // A missing body is rebuilt as an empty body with a null content type.
                if (BuildConfig.DEBUG) {
                    // The body can only be read once, so it is re-wrapped after reading
                    val responseOriginalString = response.body?.string()

                    response.newBuilder()
                        .body(
                            (responseOriginalString ?: "")
                                .toByteArray(charset)
                                .toResponseBody(response.body?.contentType())
                        )
                        .build()
                } else {
                    response
                }
            })
            // Connect, read and write each get their own 15-second limit.
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(15, TimeUnit.SECONDS)
            writeTimeout(15, TimeUnit.SECONDS)
            build()
        }
    }

    /** The course API over httpClient, at the Constants.apiBaseUrl setting as read on first use. */
    val apiService: ApiService by lazy {
        Retrofit.Builder().baseUrl(Constants.apiBaseUrl).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
    }
}
