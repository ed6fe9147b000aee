/*
 * Pairs a local file with a media type string; compares by value.
 */
package com.bridavio.app

import java.io.File

data class StagedOrganizingMedia(val file: File, val mediaType: String)
