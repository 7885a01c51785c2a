/*
 * Keeps one PlatformService per process, created eagerly when the companion class loads.
 */
package platform

/**
 * Process-wide platform service.
 */
class PlatformService private constructor() {
    companion object {
        private val instance = PlatformService()

        @JvmStatic
        fun getInstance(): PlatformService = instance
    }
}
