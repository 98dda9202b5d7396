package eu.elralia.camera.logic

/**
 * Paquete de pose ya serializado para enviar.
 *
 * - [keypoints]: lista de [x,y,score].
 * - [contour]: lista de [nx,ny] del contorno; null si no hay.
 * - [mirror]: si el frame está espejado horizontalmente.
 */
data class LivePoseUpdate(
    val keypoints: List<List<Float>>,
    val mirror: Boolean = false,
    val contour: List<List<Float>>? = null,
)
