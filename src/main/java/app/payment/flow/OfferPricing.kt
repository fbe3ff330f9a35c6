package app.payment.flow

import com.selvario.models.PaymentPrice
import kotlin.math.roundToInt
import kotlin.time.Instant

/**
 * UI-free offer and pricing rules.
 *
 * Durations are computed against a caller-supplied `now` (epoch millis).
 */
object OfferPricing {
    /** Milliseconds until [expiresAt] (ISO-8601 instant) is reached, or null once passed/invalid. */
    fun remainingMillis(expiresAt: String?, nowMs: Long): Long? {
        val expiry = expiresAt ?: return null
        // An unparseable expiry returns null, the same as a passed one, so endsInLabel reports it
        // as ended.
        val target = runCatching { Instant.parse(expiry).toEpochMilliseconds() }.getOrNull() ?: return null
        val diff = target - nowMs
        // An expiry exactly at nowMs already counts as passed.
        return if (diff > 0) diff else null
    }

    /** Coarse, friendly duration ("2d 5h", "4h 12m", "8m 40s"). */
    fun formatDuration(millis: Long): String {
        // Negative input clamps to zero, and sub-second remainders are dropped, so 1999 ms gives
        // "0m 01s".
        val totalSec = (millis.coerceAtLeast(0)) / 1000
        val days = totalSec / 86_400
        val hours = (totalSec % 86_400) / 3_600
        val minutes = (totalSec % 3_600) / 60
        val seconds = totalSec % 60
        return when {
            // 190,800,000 ms is 2 days plus 18,000 s, which gives "2d 5h"; minutes are dropped.
            days > 0 -> "${days}d ${hours}h"
            hours > 0 -> "${hours}h ${minutes}m"
            else -> "${minutes}m ${seconds.toString().padStart(2, '0')}s"
        }
    }

    /** "50% off for you"; never shows a 0% discount. */
    fun discountLabel(percent: Double?): String =
        if (percent != null && percent > 0) "${percent.roundToInt()}% off for you" else "Your offer"

    /** "Your offer: 50% off"; never shows a 0% discount. */
    fun offerLabel(percent: Double?): String =
        if (percent != null && percent > 0) "Your offer: ${percent.roundToInt()}% off" else "Your offer"

    /** "Ends in ..." while the offer runs, "This offer has ended" afterwards, null without an expiry. */
    fun endsInLabel(expiresAt: String?, nowMs: Long): String? {
        // Only a null or blank expiry returns null. Any other unparseable text reads as ended.
        if (expiresAt.isNullOrBlank()) return null
        val left = remainingMillis(expiresAt, nowMs) ?: return "This offer has ended"
        return "Ends in ${formatDuration(left)}"
    }

    /**
     * Whether [countries], ignoring "free" (case-insensitive), is non-empty and consists
     * only of "apple".
     */
    fun hasOtherThanFreeOrApple(countries: List<String>): Boolean {
        val normalized = countries.map { it.lowercase() }
        val meaningful = normalized.filter { it != "free" }
        // An empty list, or one holding only "free", returns false.
        return meaningful.isNotEmpty() && meaningful.all { it == "apple" }
    }

    /**
     * The price for a user with [userCountries]: without an offer, the base `amount`.
     * With an offer, if all of the user's tags other than "free" (and there is at least one)
     * appear in the offer's tag list, `was` applies, falling back to `amount` when there is
     * no `was`; otherwise `amount`.
     */
    fun effectivePrice(price: PaymentPrice, userCountries: List<String>): Double? {
        val list = price.offer ?: return price.amount
        val notFor = list.notFor.orEmpty().map { it.lowercase() }
        val user = userCountries.map { it.lowercase() }
        val meaningfulUser = user.filter { it != "free" }
        // A user with no tags, or only "free", never meets the condition and pays amount.
        val met = meaningfulUser.isNotEmpty() && meaningfulUser.all { it in notFor }
        return if (met) price.was ?: price.amount else price.amount
    }

    /** Whether an offer exists, the user's effective price is `amount`, and `amount` is below `was`. */
    fun isDiscounted(price: PaymentPrice, userCountries: List<String>): Boolean =
        price.offer != null &&
            effectivePrice(price, userCountries) == price.amount &&
            (price.amount ?: 0.0) < (price.was ?: 0.0)

    /** Whether any of the user's tags appears in the offer's tag list (case-insensitive). */
    fun matchesOfferTags(price: PaymentPrice, userCountries: List<String>): Boolean {
        // A missing list or notFor leaves nothing to match, so the result is false.
        val notFor = price.offer?.notFor.orEmpty().map { it.lowercase() }
        return userCountries.any { it.lowercase() in notFor }
    }
}
