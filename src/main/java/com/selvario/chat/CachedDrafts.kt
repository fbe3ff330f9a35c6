/*
 * Serializable string-to-string map; an absent drafts field decodes to an empty map.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class CachedDrafts(val drafts: Map<String, String> = emptyMap())
