/*
 * Signals that registration needs consent, and carries the terms and privacy versions involved.
 */
package com.bridavio.app

class NativeRegistrationRequired(
    val termsVersion: String,
    val privacyVersion: String,
    override val message:String = "Registration requires legal consent"
) : Exception(message)
