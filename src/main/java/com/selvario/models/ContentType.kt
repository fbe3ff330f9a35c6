package com.selvario.models

/**
 * What a course-detail section (chapters, pricing, savings) or a chapter item (heading, pdf,
 * video, quiz, subjective, document, audio) is, by the type text the server sends.
 */
enum class ContentType(val value: String) {
    CHAPTERS("chapters"), PRICING("pricing"), SAVINGS("savings"),
    HEADING("heading"), PDF("pdf"), VIDEO("video"), QUIZ("quiz"), SUBJECTIVE("subjective"),
    DOCUMENT("document"), AUDIO("audio");

    companion object {
        /** A section's type. */
        fun fromType(type: String?): ContentType? = fromValue(type)

        /** A chapter item's type. */
        fun fromValue(value: String?): ContentType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
