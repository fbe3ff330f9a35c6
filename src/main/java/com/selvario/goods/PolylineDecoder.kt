/*
 * Turns an encoded polyline string into coordinates: each point is two signed deltas, latitude
 * then longitude, added to running totals and divided by 1e5.
 */
package com.selvario.goods

/**
 * Decodes the Google encoded polyline format.
 */
object PolylineDecoder {

    fun decode(encoded: String): List<LatLng> {
        val points = mutableListOf<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0

        fun readSignedValue(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                // Each char minus 63 holds five data bits, low chunk first, plus 0x20 when more
                // chunks follow.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)

            // Keep signed value for delta decoding
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }

        while (index < encoded.length) {
            lat += readSignedValue()
            lng += readSignedValue()
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }
}
