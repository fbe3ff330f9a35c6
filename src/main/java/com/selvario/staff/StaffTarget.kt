/*
 * Pairs a page with an optional id; equality compares both values.
 */
package com.selvario.staff

data class StaffTarget(val page: String, val id: String?)
