/*
 * Suspending action taking organization and user ids that completes immediately without effect.
 */
package com.selvario.hr

internal class UnitSuspendAction {
    // Intentionally does nothing.
    suspend fun runSuspend(organizationId: String, userId: String) {
    }
}
