/*
 * Carries one person's personal and family details as an immutable, serializable value.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Gender, dob and maritalStatus default to null and every other field to an empty string, so
 * decoding accepts input that leaves any key out.
 */
@Serializable
data class HrPersonal(
    val gender:         String? = null,
    val dob:            String? = null,
    val maritalStatus:  String? = null,
    val bloodGroup:     String  = "",
    val nationality:    String  = "",
    val fatherName:     String  = "",
    val motherName:     String  = "",
    val grandfatherName:String  = "",
    val spouseName:     String  = "",
    val personalEmail:  String  = "",
    val permanentAddress:String = "",
    val currentAddress: String  = ""
)
