/*
 * Models one chat card as a kotlinx.serialization data class whose fields cover several card
 * kinds, with nested price, offer and action types and a notice kept as a raw JSON object.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The plugin-generated serializer treats each defaulted property as optional in input, so absent
 * keys decode as null, while decoding fails when kind is missing.
 */
@Serializable
/** A card item shown in chat; only `kind` is required, every other field is optional. */
data class ChatCardItem(
    val kind: String,
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val image: String? = null,
    val price: ChatCardPrice? = null,
    val offer: ChatCardOffer? = null,
    val video: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val duration: Int? = null,
    val questions: Int? = null,
    val marks: Double? = null,
    val testType: String? = null,
    val itemId: String? = null,
    val courseId: String? = null,
    val itemType: String? = null,
    val role: String? = null,
    val phone: String? = null,
    val query: String? = null,
    val date: String? = null,
    val url: String? = null,
    val notice: JsonObject? = null,
    val action: ChatCardAction? = null,
    val section: String? = null,
    val practice: Boolean? = null,
)
