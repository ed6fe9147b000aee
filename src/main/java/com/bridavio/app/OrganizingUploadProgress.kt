/*
 * Holds a confirmed byte count alongside a total byte count as one immutable value.
 */
package com.bridavio.app

data class OrganizingUploadProgress(val confirmedBytes: Long, val totalBytes: Long)
