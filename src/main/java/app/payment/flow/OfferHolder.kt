/*
 * A ViewModel that keeps a PaymentRepository but declares no members of its own.
 */
package app.payment.flow

import androidx.lifecycle.ViewModel
import search2.PaymentRepository

class OfferHolder(
    private val source: PaymentRepository,
) : ViewModel()
