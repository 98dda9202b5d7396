package eu.elralia.camera.logic

/**
 * Punto clave de pose: coordenadas y confianza.
 */
data class Keypoint(val x: Float, val y: Float, val score: Float)
