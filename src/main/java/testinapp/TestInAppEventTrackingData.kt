package testinapp

import org.json.JSONObject

/**
 * A test in-app event to track: its name, attributes and the test campaign it belongs to.
 */
data class TestInAppEventTrackingData(
    val eventName: String,
    val testInAppPayload: TestInAppPayload = TestInAppPayload(),
    val commonMeta: CommonMeta
) {
    val campaign: CommonMeta
        get() = commonMeta

    val attributes: JSONObject
        get() = testInAppPayload.json
}

/**
 * The test campaign an event belongs to.
 */
data class CommonMeta(val campaignId: String?)

/**
 * A test in-app event's attributes.
 */
class TestInAppPayload {
    val json = JSONObject()

    fun put(key: String, value: String) {
        json.put(key, value)
    }

    fun putMap(key: String, attributes: JSONObject) {
        json.put(key, attributes)
    }

    override fun toString(): String = json.toString()
}
