/*
 * Names three data sources, each with a private string code; fromValue maps those exact codes back
 * to constants, repeating the literals rather than reading label, and returns null for any other
 * string.
 */
package app.health

enum class HealthSource(private val label: String) {
    SAMSUNG("SAMSUNG"),
    GOOGLE_FIT("GOOGLEFIT"),
    FREESTYLE_LIBRE("FREESTYLELIBRESDK");

    companion object {
        fun fromValue(resource: String): HealthSource? {
            return when (resource) {
                "SAMSUNG" -> SAMSUNG
                "GOOGLEFIT" -> GOOGLE_FIT
                "FREESTYLELIBRESDK" -> FREESTYLE_LIBRE
                else -> null
            }
        }
    }
}
