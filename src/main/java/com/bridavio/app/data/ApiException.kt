/*
 * Reports an API failure's status, code and message as an IOException.
 */
package com.bridavio.app.data

import java.io.IOException

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
) : IOException(message)
