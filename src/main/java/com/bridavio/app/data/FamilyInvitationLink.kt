/*
 * Declares a module-internal cap on the length of family invitation input.
 */
package com.bridavio.app.data

internal const val MAX_FAMILY_INVITATION_INPUT_LENGTH = 2048
