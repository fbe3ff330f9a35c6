/*
 * Holds a flat record of optional values for kotlinx.serialization; every property is nullable and
 * defaults to null, so callers and encoded input may omit any of them.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null, and under Json's default settings null defaults are not encoded;
 * chips needs ChipData to be serializable too.
 */
@Serializable
data class NoteInfo(
    val src: Int? = null,

    val title: String? = null,

    val desc: String? = null,

    val html: String? = null,

    val type: String? = null,

    val dur: Long? = null,

    val free: Boolean? = null,

    val cId: String? = null,

    val cName: String? = null,

    val chId: String? = null,

    val chName: String? = null,

    val ord: Int? = null,

    val dl: Boolean? = null,

    val ipd: Boolean? = null,

    val wm: Boolean? = null,

    val cap: Boolean? = null,

    val ap: Boolean? = null,

    val rwp: Int? = null,

    // Media info
    val thumb: String? = null,

    val mime: String? = null,

    val sz: Long? = null,

    val aDur: Long? = null,

    val inst: String? = null,

    val instId: String? = null,

    val views: Long? = null,

    val at: String? = null,

    val extUrl: String? = null,

    val chips: List<ChipData>? = null
)
