/*
 * Exposes, as a static Platform extension, the instance that PlatformService.getInstance()
 * returns.
 */
package platform

abstract class SdkHelper {
    companion object {
        // Returns the shared service instance.
        @JvmStatic
        fun Platform.getStatsInstance(): PlatformService {
            val statsRequest = PlatformService.getInstance()
            return statsRequest
        }
    }
}
