package com.selvario.goods

/** Latitude/longitude pair. */
data class LatLng(val lat: Double, val lng: Double)
