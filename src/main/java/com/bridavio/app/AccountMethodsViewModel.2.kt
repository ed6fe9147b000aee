package com.bridavio.app

import com.bridavio.app.data.ApiException
import com.bridavio.app.data.ContactBindingChallenge
import java.io.IOException

private val internationalPhone = Regex("\\+[1-9][0-9]{7,14}")
private val domesticPhone = Regex("1[0-9]{10}")
private val emailAddress = Regex("[^\\s@]+@[^\\s@]+")

fun AccountMethod.normalizedContact(raw: String): String? {
    val trimmed = raw.trim()
    return when (this) {
        AccountMethod.Phone -> {
            val compact = trimmed.filterNot { it.isWhitespace() || it in "()-" }
            // An 11-digit number starting with 1 gets the +86 prefix, so "138 0013-8000" becomes
            // "+8613800138000"; anything else must already carry its own + prefix.
            val e164 = if (domesticPhone.matches(compact)) "+86$compact" else compact
            e164.takeIf { internationalPhone.matches(it) }
        }

        AccountMethod.Email -> {
            val normalized = trimmed.lowercase()
            normalized.takeIf { it.length in 3..254 && emailAddress.matches(it) }
        }

        AccountMethod.Wechat -> error("Not a contact method")
    }
}

suspend fun requestNewContactCode(
    method: AccountMethod,
    enterIdentifier: suspend (AccountMethodsPrompt.EnterIdentifier) -> String,
    sendCode: suspend (String) -> ContactBindingChallenge,
): Pair<String, ContactBindingChallenge> {
    var prompt = AccountMethodsPrompt.EnterIdentifier(method)
    while (true) {
        val raw = enterIdentifier(prompt)
        // Input that fails normalization throws here instead of re-prompting.
        val contact = requireNotNull(method.normalizedContact(raw))
        try {
            return contact to sendCode(contact)
        } catch (exception: IOException) {
            // Only phone sends are retried; email failures always propagate.
            if (method != AccountMethod.Phone) {
                throw exception
            }
            // Known SMS failures re-prompt with an error message; anything else propagates.
            val error = if (exception is ApiException) {
                when (exception.code) {
                    "phone_binding_rate_limited" -> R.string.account_methods_sms_rate_limited
                    "phone_binding_number_unsupported" -> R.string.account_methods_sms_number_unsupported
                    "phone_binding_unavailable",
                    "phone_binding_sms_unavailable" -> R.string.account_methods_sms_unavailable

                    else -> throw exception
                }
            } else {
                // A plain IOException still re-prompts, with the unconfirmed-SMS message.
                R.string.account_methods_sms_unconfirmed
            }
            // The raw text is passed back so the next prompt can show what was typed.
            prompt = AccountMethodsPrompt.EnterIdentifier(method, raw, error)
        }
    }
}
