/*
 * Fetches an attachment's content from its content URL and returns the raw bytes.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.InventoryAttachment

internal suspend fun BoxApi.attachmentBytes(attachment: InventoryAttachment): ByteArray =
    attachmentContent(attachment.contentUrl)
