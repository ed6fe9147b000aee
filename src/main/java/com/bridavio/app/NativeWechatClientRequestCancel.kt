package com.bridavio.app

import okhttp3.Call

private fun Call.cancelCall(): (Throwable) -> Unit = { cancel() }
