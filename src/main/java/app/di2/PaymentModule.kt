package app.di2

import app.net.HttpQualifiers
import app.payment.flow.OfferHolder
import app.payment.flow.PaymentViewModel
import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import search2.PaymentRepository

private fun providePaymentRepository(scope: Scope, params: ParametersHolder) =
    PaymentRepository(scope.get(HttpQualifiers.primary()), scope.get(HttpQualifiers.secondary()), scope.get())

/** Purchases: the payment repository and the view models (the `Payment` route comes in as a SavedStateHandle parameter). */
val paymentModule = module {
    single<PaymentRepository> {
        providePaymentRepository(this, it)
    }

    factoryOf(::PaymentViewModel)
    // OfferHolder is a factory too, so every injection site gets its own instance and no offer
    // state is shared between screens through Koin.
    factoryOf(::OfferHolder)
}
