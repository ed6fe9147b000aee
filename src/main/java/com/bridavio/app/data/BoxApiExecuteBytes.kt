package com.bridavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BoxApi.executeBytes(request: Request): ByteArray =
    withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw apiException(response.code, response.body!!.string())
            response.body!!.bytes()
        }
    }
