package app.inapp.evaluator

import android.content.Context
import android.content.res.Configuration
import model.CampaignPayload
import enums.Orientation

/**
 * Screen helpers of the in-app module.
 */
internal object ViewUtils {

    /** The screen's orientation, a Configuration.ORIENTATION_* value. */
    fun getScreenOrientation(context: Context): Int = context.resources.configuration.orientation

    fun isOrientationSupported(orientation: Int, supportedOrientations: Set<Orientation>): Boolean =
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> supportedOrientations.contains(Orientation.PORTRAIT)
            Configuration.ORIENTATION_LANDSCAPE -> supportedOrientations.contains(Orientation.LANDSCAPE)
            else -> false
        }

    /** The id of the view a campaign is shown in, the same for every show of the campaign. */
    fun getContainerId(payload: CampaignPayload): Int = payload.campaignId().hashCode() and 0x7fffffff
}
