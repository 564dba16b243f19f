/*
 * Groups a sender Person, a timestamp, a conversation id and message text into one value whose
 * equality compares all four fields.
 */
package io.intercom.android.sdk.m5.push

import androidx.core.app.Person

internal data class ConversationPushData(
    val person: Person,
    val timestamp: Long,
    val conversationId: String,
    val message: String
)
