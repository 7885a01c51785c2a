package advertising

/**
 * Both values are read-only and fixed when the object is constructed.
 */
class AdvertisingInfo(
    val advertisingId: String, //Advertising Id as string.
    val trackingStatus: Int
)
