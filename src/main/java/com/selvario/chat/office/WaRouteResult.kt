/*
 * Serializable wrapper around one WaRoute, which defaults to a fresh WaRoute when absent.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable data class WaRouteResult(
    val route: WaRoute = WaRoute()
)
