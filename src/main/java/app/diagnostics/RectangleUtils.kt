/*
 * Estimates how much of a bounding rectangle a set of element rectangles covers and flags low
 * coverage. isLowCoverage treats empty input as low, then compares unionArea's estimate with a
 * threshold; centeredRect separately shrinks a rectangle around its centre.
 */
package app.diagnostics

import java.awt.Rectangle

internal object RectangleUtils {

    // Approximates the covered area by subtracting pairwise overlaps with earlier rectangles.
    fun unionArea(
        bounds: Rectangle,
        elements: List<Rectangle>,
    ): Long {
        if (bounds.isEmpty) return 0L

        // Clipping to bounds first means area outside bounds never counts, and elements that miss
        // bounds are dropped.
        val clipped = elements.map(bounds::intersection).filter { !it.isEmpty }
        var total = 0L
        val placed = mutableListOf<Rectangle>()

        for (rect in clipped) {
            // Long math avoids Int overflow on large rectangles.
            var visibleArea = rect.width.toLong() * rect.height.toLong()
            for (prev in placed) {
                val overlap = rect.intersection(prev)
                if (!overlap.isEmpty) {
                    visibleArea -= overlap.width.toLong() * overlap.height.toLong()
                }
            }
            // Clamping at zero stops one rectangle from subtracting more than its own area.
            total += visibleArea.coerceAtLeast(0L)
            placed.add(rect)
        }

        return total
    }

    fun isLowCoverage(
        bounds: Rectangle,
        elements: List<Rectangle>,
    ): Boolean {
        if (elements.isEmpty()) return true
        if (bounds.isEmpty) return true
        val coverage = unionArea(bounds, elements)
        // Threshold is a quarter of bounds, capped: 100x100 gives 2,500, while 400x400 gives
        // 40,000, capped to 16,000.
        val min = ((bounds.width.toLong() * bounds.height.toLong()) / 4L).coerceAtMost(16_000L)
        return coverage < min
    }

    fun centeredRect(
        source: Rectangle,
        targetWidth: Int,
        targetHeight: Int,
    ): Rectangle {
        // Clamped to the source size, so a 40-wide target in a 100-wide source sits at x offset
        // 30.
        val width = targetWidth.coerceAtMost(source.width)
        val height = targetHeight.coerceAtMost(source.height)

        return Rectangle(
            source.x + (source.width - width) / 2,
            source.y + (source.height - height) / 2,
            width,
            height,
        )
    }
}
