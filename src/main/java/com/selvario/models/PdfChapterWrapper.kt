package com.selvario.models

/** The chapters of an open PDF note. */
data class PdfChapterWrapper(val chapters: List<ChapterData>?)
