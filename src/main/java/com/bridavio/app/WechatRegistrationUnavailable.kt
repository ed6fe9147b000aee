/*
 * Signals, with a fixed message, that first-time WeChat sign in is not supported by the server.
 */
package com.bridavio.app

import java.io.IOException

class WechatRegistrationUnavailable : IOException("This server does not support first-time WeChat sign in.")
