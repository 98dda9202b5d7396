package eu.elralia.camera.logic

class FallDetector {

    companion object {
        private const val MIN_CONFIDENCE = 0.3f
        // Minimum vertical distance (normalized) a wrist must be above the head
        // to count as "hands raised above head".
        private const val WRIST_ABOVE_HEAD = 0.03f
    }

    /**
     * Strict comparison: a score of exactly 0.3 counts as not visible.
     */
    private fun visible(kp: Keypoint) = kp.score > MIN_CONFIDENCE

    /**
     * Detect a "hands raised above the head" gesture from a 17-keypoint pose.
     */
    fun detectHandsUpGesture(pose: List<Keypoint>?): GestureDetectionResult {
        // Shorter lists return early, so indices 0, 9 and 10 are always in range.
        if (pose == null || pose.size < 17) {
            return GestureDetectionResult(false, "no_detection", 0f)
        }

        val nose = pose[0]
        val leftWrist = pose[9]
        val rightWrist = pose[10]

        if (!visible(nose) || !visible(leftWrist) || !visible(rightWrist)) {
            return GestureDetectionResult(false, "not_visible", 0f)
        }

        // In image coordinates, smaller y means higher up. Both wrists must be clearly
        // above the nose for the gesture to count.
        val leftAbove = leftWrist.y < nose.y - WRIST_ABOVE_HEAD
        val rightAbove = rightWrist.y < nose.y - WRIST_ABOVE_HEAD

        return if (leftAbove && rightAbove) {
            val avgWristY = (leftWrist.y + rightWrist.y) / 2
            val margin = nose.y - avgWristY
            // Margin 0.05 gives 0.5; 0.1 or more caps at 1.0. Each wrist clears 0.03, so the
            // result exceeds 0.3.
            val confidence = (margin / 0.1f).coerceIn(0.1f, 1.0f)
            GestureDetectionResult(true, "hands_up", confidence)
        } else {
            GestureDetectionResult(false, "no_gesture", 0f)
        }
    }
}
