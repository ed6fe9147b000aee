/*
 * Tracks one draft's submission: fixed random session and turn keys, a replaceable upload id and
 * staged media.
 */
package com.bridavio.app

import java.io.File
import java.util.UUID

internal class AssistantSubmission(val draft: AssistantDraft) {
    val sessionKey: String = UUID.randomUUID().toString()
    val turnKey: String = UUID.randomUUID().toString()
    var uploadId: String = UUID.randomUUID().toString()
    var mediaId: String? = null
    var stagedMedia: StagedOrganizingMedia? = null

    /**
     * Deletes the staged file, if any, then clears the reference.
     */
    fun releaseStagedFile() {
        stagedMedia?.file?.delete()
        stagedMedia = null
    }
}
