package model

import batch.SyncBatch
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.PlatformInfo
import common.DeviceType

/**
 * The campaign meta sync: which campaigns are live for the user.
 */
class CampaignMetaRequest(
    uniqueId: String,
    sdkVersion: Int,
    platformInfo: PlatformInfo,
    val inAppVersion: String,
    val pushOptInStatus: Boolean,
    val deviceType: DeviceType,
    networkConfig: Any? = null
) : BaseRequest(uniqueId, sdkVersion, platformInfo, networkConfig)

/**
 * One campaign's payload, live or test.
 */
class CampaignRequest(
    val campaignId: String,
    uniqueId: String,
    sdkVersion: Int,
    platformInfo: PlatformInfo,
    val deviceType: DeviceType,
    networkConfig: Any? = null
) : BaseRequest(uniqueId, sdkVersion, platformInfo, networkConfig)

/**
 * The templates of the live campaigns.
 */
class TemplatesRequest(
    uniqueId: String,
    sdkVersion: Int,
    platformInfo: PlatformInfo,
    val deviceType: DeviceType,
    networkConfig: Any? = null
) : BaseRequest(uniqueId, sdkVersion, platformInfo, networkConfig)

/**
 * A batch of test in-app events.
 */
class TestEventsRequest(val batchId: String, val payload: org.json.JSONObject, val networkConfig: Any? = null)

/**
 * A batch of campaign delivery stats.
 */
class StatsRequest(
    val batch: SyncBatch,
    val inAppVersion: String,
    uniqueId: String,
    sdkVersion: Int,
    platformInfo: PlatformInfo,
    networkConfig: Any? = null
) : BaseRequest(uniqueId, sdkVersion, platformInfo, networkConfig)
