package com.selvario.accounts

import kotlinx.serialization.Serializable

/** One claim opened up: its vendor chain — gross amount, tax withheld, held back, and what
 *  is actually due — and the supporting bills. */
@Serializable
data class AccClaim(
    val id: String = "",
    val number: String = "",
    val day: String = "",
    val dayLocal: String = "",
    val head: String = "",
    val note: String = "",
    val amountPaisa: Long = 0L,
    val currency: String = "",
    val state: String = "",
    val mine: Boolean = false,
    val claim: Boolean = false,
    val by: String = "",
    val sentAt: String? = null,
    val bills: Int = 0,
    val why: String = "",
    val vendor: String = "",
    val billNo: String = "",
    val taxPaisa: Long = 0L,
    val heldBackPaisa: Long = 0L,
    val toPayPaisa: Long = 0L,
    val paidPaisa: Long = 0L,
    val duePaisa: Long = 0L,
    val decidedBy: String = "",
    val decidedAt: String? = null,
    val decisionNote: String = "",
    val payments: List<AccPayment> = emptyList(),
    val bill: List<AccBill> = emptyList(),
    val mayDecide: Boolean = false,
) {
    /** The same claim drawn as a line in a list. */
    fun toRow() = AccClaimRow(
        id, number, day, dayLocal, head, note,
        amountPaisa, currency, state, mine, claim, by, sentAt, bills, why,
    )
}
