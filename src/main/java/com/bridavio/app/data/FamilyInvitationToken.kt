/*
 * Turns user input into an invitation token and returns null on any rejection. The constructor is
 * private, so parse is the only way to create an instance. A trimmed bare token matching TOKEN is
 * accepted directly. Otherwise the input is checked as a link twice: java.net.URI checks scheme,
 * user info and path, and OkHttp's HttpUrl compares host and port with the origin. The token is
 * then read from the query and fragment parameters.
 */
package com.bridavio.app.data

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class FamilyInvitationToken private constructor(
    internal val value: String,
) {
    /**
     * The value is masked so logging an instance does not expose the token.
     */
    override fun toString(): String = "FamilyInvitationToken([redacted])"

    companion object {
        /**
         * matches needs the whole string to fit: "fam_" plus exactly 43 characters from letters,
         * digits, '_' and '-'.
         */
        private val TOKEN = Regex("fam_[A-Za-z0-9_-]{43}")

        // Accepts either a bare token or an https invitation link on the origin's host and port
        // that carries exactly one "token" parameter in its query or fragment.
        fun parse(
            input: String,
            origin: HttpUrl,
        ): FamilyInvitationToken? {
            // A non-https origin rejects even bare tokens, and the length limit applies before
            // trimming.
            if (!origin.isHttps || input.length > MAX_FAMILY_INVITATION_INPUT_LENGTH) {
                return null
            }
            val normalized = input.trim()
            if (TOKEN.matches(normalized)) {
                return FamilyInvitationToken(normalized)
            }
            if (normalized.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) {
                return null
            }

            val uri =
                try {
                    URI(normalized)
                } catch (_: URISyntaxException) {
                    return null
                }
            if (!uri.scheme.equals("https", ignoreCase = true)) {
                return null
            }
            val authority = uri.rawAuthority
            // The raw path is compared, so "/invitation/" or a percent-encoded form is rejected.
            if (authority.isNullOrEmpty() || uri.rawUserInfo != null || uri.rawPath != "/invitation") {
                return null
            }
            val url = normalized.toHttpUrlOrNull() ?: return null
            if (
                !url.isHttps ||
                url.host != origin.host ||
                url.port != origin.port ||
                url.encodedUsername.isNotEmpty() ||
                url.encodedPassword.isNotEmpty()
            ) {
                return null
            }

            // Names and values are percent-decoded, and a parameter without '=' gives an empty
            // value that fails TOKEN.
            val tokens =
                sequenceOf(uri.rawQuery, uri.rawFragment)
                    .filterNotNull()
                    .flatMap { component -> component.splitToSequence('&') }
                    .filter { parameter -> parameter.substringBefore('=').decode() == "token" }
                    .map { parameter -> parameter.substringAfter('=', "").decode() }
                    .toList()
            // "?token=a#token=b" yields two entries, so singleOrNull returns null.
            return tokens.singleOrNull()?.takeIf(TOKEN::matches)?.let(::FamilyInvitationToken)
        }

        private fun String.decode(): String =
            URLDecoder.decode(this, StandardCharsets.UTF_8.name())
    }
}
