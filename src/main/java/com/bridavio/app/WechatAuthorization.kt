/*
 * Holds the app id and the state string that a reply must match; as a plain class, it compares by
 * identity.
 */
package com.bridavio.app

class WechatAuthorization(val appId: String, val state: String)
