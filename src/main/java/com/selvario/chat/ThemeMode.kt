/*
 * Holds a chat theme palette whose colour, pattern and image fields are all optional strings, plus
 * a dim level. merge layers one palette over another, while withBackground and withBubbles each
 * replace only one group of fields. Unlike merge, those two copy nulls from the other palette too,
 * so they can clear fields; accent in withBubbles is the one exception.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/** Theme-mode palette. */
@Serializable
data class ThemeMode(
    val bg: String? = null,
    val bg2: String? = null,
    val pattern: String? = null,
    val patternColor: String? = null,
    val image: String? = null,
    val imageKey: String? = null,
    val dim: Float = 0f,
    val mine: String? = null,
    val mine2: String? = null,
    val mineText: String? = null,
    val theirs: String? = null,
    val theirsText: String? = null,
    val accent: String? = null,
) {
    /** Overlay `o` on top of this (non-null fields win). */
    fun merge(o: ThemeMode?): ThemeMode {
        // A null overlay returns this same instance unchanged.
        if (o == null) return this
        // Each string field takes the overlay's value unless it is null. dim has no null, so only
        // a positive overlay dim wins: base 0.4 with overlay 0f keeps 0.4, but overlay 0.2 gives
        // 0.2.
        return copy(
            bg = o.bg ?: bg, bg2 = o.bg2 ?: bg2, pattern = o.pattern ?: pattern,
            patternColor = o.patternColor ?: patternColor, image = o.image ?: image,
            imageKey = o.imageKey ?: imageKey,
            dim = if (o.dim > 0f) o.dim else dim,
            mine = o.mine ?: mine, mine2 = o.mine2 ?: mine2, mineText = o.mineText ?: mineText,
            theirs = o.theirs ?: theirs, theirsText = o.theirsText ?: theirsText,
            accent = o.accent ?: accent,
        )
    }
    /** Apply only the background/pattern/image fields from `o`. */
    fun withBackground(o: ThemeMode) = copy(
        bg = o.bg, bg2 = o.bg2, pattern = o.pattern, patternColor = o.patternColor,
        image = o.image, imageKey = o.imageKey, dim = o.dim,
    )
    /** Apply only sent-bubble/accent fields from `o` (never theirs). */
    fun withBubbles(o: ThemeMode) = copy(
        mine = o.mine, mine2 = o.mine2, mineText = o.mineText, accent = o.accent ?: accent,
    )
}
