/*
 * Decides which course-detail blocks and chapter sections are shown, and turns blank strings into
 * null.
 */
package app.coursedetail

import com.selvario.models.ChaptersWrapper
import com.selvario.models.ContentType
import com.selvario.models.CourseDetailContent

internal fun isContentVisible(content: CourseDetailContent): Boolean {
    val contentType = ContentType.fromType(content.type)

    if (contentType == ContentType.CHAPTERS) {
        return true
    }

    // A non-null showWhenPurchased decides the result. When it is null, every type except PRICING
    // and SAVINGS shows, so a PRICING block with null stays hidden.
    return content.showWhenPurchased ?: (
            contentType != ContentType.PRICING &&
                    contentType != ContentType.SAVINGS
            )
}

internal fun isChapterVisible(
    content: ChaptersWrapper,
    chapterId: String?,
    sectionOpen: Map<String, Boolean>
): Boolean {
    return if (content.showDropdown ?: false) {
        // A stored toggle for the chapter decides the result. If there is none, the section is
        // open unless initiallyOpen is false, so null counts as open.
        sectionOpen[chapterId] ?: (content.initiallyOpen != false)
    } else {
        true
    }
}

internal fun String?.trimToNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }
