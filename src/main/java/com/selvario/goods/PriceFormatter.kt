package com.selvario.goods

/**
 * Minor→major money formatting.
 * Integer minor units ÷100; comma-grouped whole part; `.NN` fraction only when non-zero.
 *   formatPrice(12000, null) → "Rs 120" · formatPrice(15023, null) → "Rs 150.23" · formatPrice(0, null) → "Rs 0" · formatPrice(250000, null) → "Rs 2,500"
 * Currency prefix: "NPR" (also when null)→"Rs", "INR"→"₹", else the code. Integer-only arithmetic.
 */
fun formatPrice(paisa: Long, currency: String?): String {
    // Integer division and remainder split the minor units, e.g. 250000 gives whole 2500 and frac
    // 0.
    val whole = paisa / 100
    val frac = (paisa % 100).toInt()
    // Comma-group the whole part: thousands separator every 3 digits from the right.
    val grouped = whole.toString().reversed().chunked(3).joinToString(",").reversed()
    // Padding keeps 5 paisa as .05: 15005 gives "Rs 150.05".
    val amount = if (frac == 0) grouped else "$grouped.${frac.toString().padStart(2, '0')}"
    // A null currency becomes NPR, so the else branch always has a code.
    val code = currency ?: "NPR"
    return when (code) {
        "NPR" -> "Rs $amount"
        "INR" -> "₹$amount"
        else -> "$currency $amount"
    }
}
