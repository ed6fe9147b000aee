/*
 * Orders assistant messages by ascending ordinal, using compareValues on each message's ordinal.
 */
package com.bridavio.app

import com.bridavio.app.data.AssistantMessage

class AssistantMessageOrdinalComparator : Comparator<AssistantMessage> {
    override fun compare(a: AssistantMessage, b: AssistantMessage): Int =
        compareValues(a.ordinal, b.ordinal)
}
