package config

/**
 * The push settings of the init config: a() the background fetch of missed pushes, c() its
 * interval in minutes.
 */
class PushConfig(private val pushAmp: PushAmpConfig = PushAmpConfig(), private val pushAmpInterval: Long = 20) {

    fun a(): PushAmpConfig = pushAmp

    fun c(): Long = pushAmpInterval
}
