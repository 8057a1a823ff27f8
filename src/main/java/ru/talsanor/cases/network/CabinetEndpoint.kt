package ru.talsanor.cases.network

import ru.talsanor.cases.BuildConfig

object CabinetEndpoint {
    /**
     * transportOrigin matches this exactly; a trailing slash or case change skips the mapping.
     */
    const val ORIGIN = "https://staging.example"
    const val PUBLIC_ORIGIN = "https://app.example"

    /**
     * Debug builds only: a system property naming a stand-in server (e.g. "http://127.0.0.1:8080")
     * that receives the requests for the cabinet origins the app names.
     */
    const val LOCAL_ORIGIN_PROPERTY = "talsanor.cabinet.origin"
    private val NAMED_ORIGINS = setOf(ORIGIN, PUBLIC_ORIGIN, "https://auth.example", "https://guest-api.example")

    /** Maps [ORIGIN] to [PUBLIC_ORIGIN] for network transport; other origins pass through unchanged. */
    // In a debug build with LOCAL_ORIGIN_PROPERTY set, the named origins go to that server instead.
    fun transportOrigin(origin: String): String =
        System.getProperty(LOCAL_ORIGIN_PROPERTY)?.takeIf { BuildConfig.DEBUG && origin in NAMED_ORIGINS } ?:
            if (origin == ORIGIN) PUBLIC_ORIGIN else origin
}
