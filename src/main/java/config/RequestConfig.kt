package config

/**
 * Settings of one request to the backend; the default one carries none.
 */
class RequestConfig {
    companion object {
        @JvmStatic
        fun defaultConfig(): RequestConfig = RequestConfig()
    }
}
