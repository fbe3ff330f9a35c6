package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Admin home summary. Decoded leniently: a section that is missing from the
 * response stays at its defaults (0 / empty).
 */
@Serializable
data class AdminHome(
    val name: String? = null,
    val today: String? = null,
    val currency: String = "",
    val sales: AdminSales = AdminSales(),
    val enrollments: AdminEnrollments = AdminEnrollments(),
    val newStudents: Int = 0,
    val waitingPayments: AdminWaiting = AdminWaiting(),
    val dues: AdminDues = AdminDues(),
    val classes: AdminClasses = AdminClasses(),
    val papers: AdminPapers = AdminPapers(),
    val asOf: String? = null
)
