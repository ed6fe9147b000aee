package com.bridavio.app

import android.app.Application
import android.net.Uri
import kotlin.jvm.internal.Ref

fun stageMediaInto(
    prepared: Ref.ObjectRef<StagedOrganizingMedia?>,
    app: Application,
    uri: Uri?,
    mediaType: String,
) {
    // Writes through the shared ref so the caller reads the staged media afterward.
    prepared.element = stageOrganizingMedia(app, uri, mediaType)
}
