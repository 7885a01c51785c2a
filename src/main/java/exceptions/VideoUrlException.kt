package exceptions

/**
 * A video widget's address gives no video.
 */
class VideoUrlException(message: String) : Exception(message)

/**
 * A video's size could not be read.
 */
class VideoMetadataException(message: String) : Exception(message)
