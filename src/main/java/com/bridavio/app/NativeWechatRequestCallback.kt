package com.bridavio.app

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class NativeWechatRequestCallback(
    private val continuation: CancellableContinuation<NativeWechatClient.Reply>,
    private val readJson: Boolean,
) : Callback {

    override fun onFailure(
        call: Call,
        e: java.io.IOException,
    ) {
        continuation.resumeWithException(java.io.IOException("Could not contact the identity server."))
    }

    override fun onResponse(call: Call, response: Response) {
        val reply =
            runCatching {
                response.use {
                    NativeWechatClient.Reply(
                        status = it.code,
                        location = it.headers("Location").singleOrNull(),
                        json =
                            if (readJson && it.header("Content-Type")?.substringBefore(';') == "application/json") {
                                it.body.source().run {
                                    // Buffering one byte past the limit means the body is too large.
                                    require(!request(262145L)) { "Identity response exceeded its size limit." }
                                    Json.parseToJsonElement(readUtf8()).jsonObject
                                }
                            } else null,
                    )
                }
            }.getOrNull()
        if (reply == null) continuation.resumeWithException(java.io.IOException("The identity server returned an invalid response."))
        else continuation.resume(reply)
    }
}
