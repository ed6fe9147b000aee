package com.bridavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BoxApi.executeUnit(request: Request) {
    withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) throw apiException(response.code, body)
        }
    }
}
