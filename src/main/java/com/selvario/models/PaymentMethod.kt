/*
 * Pairs each payment method with a string value and finds a method from that value.
 */
package com.selvario.models

enum class PaymentMethod(val value: String) {
    E_SEWA("esewa"),
    FREE("free"),
    WHATSAPP("whatsapp"),
    CALL("call"),
    KHALTI("khalti"),
    APPLE("apple"),
    RAZORPAY("razorpay"),
    MANUAL("manual");

    companion object {
        /**
         * A null or unmatched value returns null, and matching is case-sensitive.
         */
        fun findByValue(value: String?) = PaymentMethod.entries.firstOrNull { it.value == value }
    }
}
