package eu.elralia.camera.logic

/**
 * The newest published app version, as the anonymous app-latest call returns it.
 */
data class AppLatest(
    val version_code: Int,
    val version_name: String,
    val download_url: String? = null,
)
