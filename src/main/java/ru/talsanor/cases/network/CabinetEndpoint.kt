package ru.talsanor.cases.network

object CabinetEndpoint {
    /**
     * transportOrigin matches this exactly; a trailing slash or case change skips the mapping.
     */
    const val ORIGIN = "https://staging.example"
    const val PUBLIC_ORIGIN = "https://app.example"

    /** Maps [ORIGIN] to [PUBLIC_ORIGIN] for network transport; other origins pass through unchanged. */
    fun transportOrigin(origin: String): String =
        if (origin == ORIGIN) PUBLIC_ORIGIN else origin
}
