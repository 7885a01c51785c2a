package config

/**
 * The push settings of the init config: the background fetch of missed pushes and its interval in
 * minutes.
 */
class PushConfig(val pushAmp: PushAmpConfig = PushAmpConfig(), val pushAmpInterval: Long = 20)
