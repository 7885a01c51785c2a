package models

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import enums.DisplaySize
import geometry.Dimension
import model.CampaignPayload

/**
 * What a widget builder builds for: the campaign, the size of the container it goes in, and how
 * big a video shows.
 */
class WidgetBuilderMeta(
    val sdkInstance: SdkInstance,
    val context: Context,
    val campaign: CampaignPayload,
    val parentSize: Dimension,
    val displaySize: DisplaySize = DisplaySize.MINIMISED
)

/**
 * One widget of a native campaign.
 */
class InAppWidget(val id: Int, val component: Any) {
    override fun toString(): String = "InAppWidget(id=$id, component=$component)"
}

/**
 * A video's size and whether it has sound.
 */
data class VideoMetaData(val dimension: Dimension, val hasAudio: Boolean)
