/*
 * The sign-in methods an account flow can offer.
 */
package com.bridavio.app

enum class AccountMethod { Phone, Email, Wechat }
