/*
 * Serializable route arguments: a page name that defaults to "payslips", and an optional id that
 * defaults to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PayrollRoute(val page: String = "payslips", val id: String? = null)
