package eu.elralia.camera.logic

/**
 * Kości między 17 punktami COCO (nos, oczy, uszy, barki, łokcie, nadgarstki, biodra, kolana, kostki).
 */
object CocoSkeleton {
    val CONNECTIONS: List<IntArray> = listOf(
        intArrayOf(0, 1), intArrayOf(0, 2), intArrayOf(1, 3), intArrayOf(2, 4),
        intArrayOf(5, 6), intArrayOf(5, 7), intArrayOf(7, 9), intArrayOf(6, 8), intArrayOf(8, 10),
        intArrayOf(5, 11), intArrayOf(6, 12), intArrayOf(11, 12),
        intArrayOf(11, 13), intArrayOf(13, 15), intArrayOf(12, 14), intArrayOf(14, 16),
    )
}
