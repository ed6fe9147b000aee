/*
 * Signals that the user cancelled sign in; receive raises it on ERR_USER_CANCEL.
 */
package com.bridavio.app

import java.io.IOException

class WechatLoginCancelled : IOException("WeChat sign in was cancelled.")
