/*
 * Builds an in-app video widget. It resolves the campaign's video URL to a URI, reads the video's
 * size and audio flag from metadata, and sizes a VideoView to the video's aspect ratio. It then
 * layers play, pause and mute controls over the view inside a FrameLayout. createView drives the
 * flow, calling getVideoMeta for dimensions and buildControlsLayout for the overlay, then wiring
 * player callbacks: one resizes the view once the player is prepared, one hides the controls on
 * completion, and one dismisses the campaign on a playback error. The MediaPlayer passed to the
 * prepared callback is kept in a lateinit field that updateVolume and the mute buttons depend on,
 * so volume changes only work after preparation.
 */
package inapp.video

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.inapp.evaluator.InAppModuleProvider
import app.inapp.evaluator.toInAppConfigMeta
import components.VideoComponent
import customview.VideoView
import enums.ControlType
import enums.DisplaySize
import enums.Orientation
import exceptions.VideoMetadataException
import exceptions.VideoUrlException
import geometry.Dimension
import icons.MediaControlIcons
import listeners.VideoPlaybackListener
import media.VideoUriResolver
import models.InAppWidget
import models.VideoMetaData
import models.WidgetBuilderMeta
import sizing.DimensionCalculator

/**
 * Each builder owns a single VideoView, resolver and video component, which createView,
 * buildControlsLayout and updateVolume all share.
 */
class VideoNudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta, private val inAppWidget: InAppWidget) :
    InAppWidgetBuilder(widgetBuilderMeta) {

    private val logTag = "InApp_9.1.1_VideoNudgeBuilder"

    private val videoView = VideoView(widgetBuilderMeta.sdkInstance, widgetBuilderMeta.context)

    private val videoUriResolver =
        VideoUriResolver(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)

    /**
     * Assigned only inside the prepared listener, so reading it before preparation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaPlayer: MediaPlayer

    /**
     * This cast is unchecked, so constructing the builder with a widget whose component is not a
     * VideoComponent throws ClassCastException at once.
     */
    private val videoComponent = inAppWidget.component as VideoComponent

    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: Dimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView() : Will create video widget: $inAppWidget" }

        val screenSize = getScreenSize()

        updateOrientation(widgetOrientation)

        val builderLayout = FrameLayout(widgetBuilderMeta.context)

        // A null url is passed on as an empty string. If the resolver returns null,
        // VideoUrlException is thrown before any listener or view is set up.
        val videoUri =
            videoUriResolver.resolve(videoComponent.url ?: "", widgetBuilderMeta.campaign.campaignId)
                ?: throw VideoUrlException("Error while fetching video from url: ${videoComponent.url}")

        // The listener returns true to report the error as handled to the player callback. The
        // cleanup itself is posted to the SDK task handler rather than run inside the callback.
        videoView.setOnErrorListener { _, error, extra ->
            widgetBuilderMeta.sdkInstance.logger.log(1) { "$logTag createView(): onErrorListener(): error type:$error, extra: $extra" }
            // Dismisses the campaign when the video cannot be played
            widgetBuilderMeta.sdkInstance.taskHandler.post {
                // Any failure during dismissal or delivery logging is caught and logged, so it
                // cannot escape the posted task.
                try {
                    widgetBuilderMeta.sdkInstance.logger.log(1) { "$logTag createView(): onErrorListener(): handling error" }
                    val viewHandler = InAppModuleProvider.moduleFor(widgetBuilderMeta.sdkInstance).viewHandler
                    val inAppConfigMeta =
                        widgetBuilderMeta.campaign.toInAppConfigMeta(widgetBuilderMeta.sdkInstance)
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): onErrorListener(): dismiss ${widgetBuilderMeta.campaign.campaignId}" }
                    viewHandler.dismiss(widgetBuilderMeta.context, inAppConfigMeta, primaryContainerLayout)
                    // The failure is recorded against the campaign after the view is dismissed,
                    // using the fixed reason code in the string.
                    InAppModuleProvider.repositoryFor(widgetBuilderMeta.sdkInstance)
                        .logDeliveryFailure(widgetBuilderMeta.campaign, "IMP_VDO_LOAD_FLR")
                } catch (throwable: Throwable) {
                    widgetBuilderMeta.sdkInstance.logger.log(1, throwable) {
                        "$logTag createView(): onErrorListener(): "
                    }
                }
            }
            return@setOnErrorListener true
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): videoUri: $videoUri" }
        videoView.setVideoURI(videoUri)
        // Metadata is read synchronously from the same URI, and a failure throws
        // VideoMetadataException out of createView.
        val videoMeta = getVideoMeta(videoUri)

        // The base width comes from the parent width and the screen size. Both branches below
        // replace the height using the video's aspect ratio.
        val campaignDimension =
            DimensionCalculator.baseDimension(widgetBuilderMeta.parentSize.width, screenSize)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): Campaign Dimension: $campaignDimension" }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): Video Dimension: ${videoMeta.dimension}" }
        when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                val fullScreenDimension = DimensionCalculator.fullscreenDimension(
                    widgetBuilderMeta.parentSize,
                    screenSize
                )
                widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): fullScreen dimension: $fullScreenDimension" }
                campaignDimension.width = fullScreenDimension.width
                // The height keeps the video's aspect ratio using integer math, multiplying before
                // dividing. For example, a 1280x720 video at width 1080 gives 720*1080/1280 = 607,
                // with 607.5 truncated.
                campaignDimension.height =
                    videoMeta.dimension.height * campaignDimension.width / videoMeta.dimension.width
            }

            DisplaySize.MINIMISED -> {
                widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): setting displaySize: minimised" }
                // The minimised case keeps the base width and only derives the height from the
                // aspect ratio.
                campaignDimension.height =
                    videoMeta.dimension.height * campaignDimension.width / videoMeta.dimension.width
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): final computed dimension: $campaignDimension" }
        // The excluded width is taken off after the height is computed, so the height still
        // matches the full width. For example, width 1080 with toExclude 40 gives a view 1040 wide
        // and 607 tall.
        campaignDimension.width -= toExclude.width

        val videoViewParams =
            FrameLayout.LayoutParams(campaignDimension.width, campaignDimension.height)
        videoViewParams.gravity = Gravity.CENTER

        videoView.layoutParams = videoViewParams

        builderLayout.addView(videoView)

        val videoController =
            buildControlsLayout(primaryContainerLayout, builderLayout, videoMeta, displaySize)

        // This runs once the player is ready. The player must be stored before updateVolume is
        // called, because updateVolume reads the lateinit field.
        videoView.setOnPreparedListener { mediaPlayer ->

            widgetBuilderMeta.sdkInstance.logger.log {
                "$logTag createView(): onPrepareListener(): currentPosition= ${mediaPlayer.currentPosition} videoHeight= ${mediaPlayer.videoHeight} videoWidth= ${mediaPlayer.videoWidth} aspectRatio= ${mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight}"
            }
            // Scaling with cropping fills the view while keeping the aspect ratio, cropping any
            // overflow.
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            this.mediaPlayer = mediaPlayer
            updateVolume()
            setLayoutVisibility(videoController, true)
            when (displaySize) {
                DisplaySize.FULLSCREEN -> {
                    val fullscreenDimension: Dimension =
                        DimensionCalculator.fullscreenDimension(
                            widgetBuilderMeta.parentSize,
                            screenSize
                        )
                    // Fullscreen sizing is recomputed from the player's decoded video size rather
                    // than from the metadata read earlier.
                    videoView.layoutParams.width = fullscreenDimension.width
                    videoView.layoutParams.height = mediaPlayer.videoHeight *
                            fullscreenDimension.width / mediaPlayer.videoWidth
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): onPrepareListener(): fullscreen dimensions: $fullscreenDimension" }
                }

                DisplaySize.MINIMISED -> {
                    // This adds toExclude back, so the minimised view returns to the full computed
                    // width, for example 1040 + 40 = 1080.
                    videoView.layoutParams.width = campaignDimension.width + toExclude.width
                    videoView.layoutParams.height = campaignDimension.height
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): onPrepareListener(): minimised dimensions: $campaignDimension" }
                }
            }

            // This is called last, after the layout params, volume and controller visibility have
            // been set.
            videoView.onVideoReady()
        }
        // A tap shows the controls only once the player is prepared, since they act on it.
        builderLayout.setOnClickListener { if (::mediaPlayer.isInitialized) setLayoutVisibility(videoController, true) }

        // On completion, playback is paused and the controller is hidden, so a later tap can bring
        // it back through the click listener above.
        videoView.setOnCompletionListener {
            widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView(): setOnCompletion(): " }
            videoView.pause()
            videoView.onVideoCompleted()
            setLayoutVisibility(videoController, false)
        }

        builderLayout.addView(videoController)
        // The layout takes full width and content height, and its 0.9 weight claims a share of
        // spare space when the parent is a LinearLayout.
        val builderLayoutParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        builderLayoutParam.weight = 0.9f
        builderLayoutParam.gravity = Gravity.CENTER

        builderLayout.layoutParams = builderLayoutParam

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createView() : created widget: $inAppWidget" }
        return builderLayout
    }

    /**
     * Reads width, height and audio presence from the video metadata. Every failure, including a
     * missing or non-numeric width or height, is logged and rethrown as a generic
     * VideoMetadataException. The finally block releases the retriever on every path.
     */
    fun getVideoMeta(videoUri: Uri): VideoMetaData {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag getVideoMeta() : uri: $videoUri" }
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(widgetBuilderMeta.context, videoUri)
            val videoWidth = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )
                ?: throw VideoMetadataException("unable to parse video width")
            val videoHeight = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )
                ?: throw VideoMetadataException("unable to parse video height")
            // Audio counts as present only when the key reads yes in any letter case. A missing
            // key counts as no audio.
            val hasAudio = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
            )?.equals("yes", true) ?: false
            val videoMeta =
                VideoMetaData(Dimension(videoWidth.toInt(), videoHeight.toInt()), hasAudio)
            widgetBuilderMeta.sdkInstance.logger.log { "$logTag getVideoMeta() : metadata: $videoMeta" }
            return videoMeta
        } catch (throwable: Throwable) {
            widgetBuilderMeta.sdkInstance.logger.log(1, throwable) { "$logTag unable to fetch video dimensions" }
            throw VideoMetadataException("unable to fetch video dimensions")
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Builds the overlay: centered play and pause icons that swap as playback starts and pauses,
     * plus mute toggles when the video has audio, all inside one FrameLayout.
     */
    fun buildControlsLayout(
        primaryContainerLayout: RelativeLayout,
        builderLayout: FrameLayout,
        videoMetaData: VideoMetaData,
        displaySize: DisplaySize
    ): FrameLayout {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag getVideoController() : Will create video controller" }

        val playPause = FrameLayout(widgetBuilderMeta.context)

        val play = imageView(
            Gravity.CENTER,
            MediaControlIcons.play
        )

        play.setOnClickListener {
            videoView.start()
        }
        // Both icons start hidden, and the playback listener below makes one of them visible.
        play.visibility = View.GONE
        play.contentDescription = videoComponent.controls[ControlType.PLAY]?.contentDescription

        playPause.addView(play)

        val pause = imageView(
            Gravity.CENTER,
            MediaControlIcons.pause
        )

        pause.contentDescription = videoComponent.controls[ControlType.PAUSE]?.contentDescription
        pause.setOnClickListener {
            videoView.pause()
        }
        pause.visibility = View.GONE
        playPause.addView(pause)

        videoView.setVideoPlaybackListener(object : VideoPlaybackListener {
            override fun onStart() {
                // The isPlaying guards drop callbacks that disagree with the player's actual
                // state, so the icons swap only when start or pause really took effect.
                if (!videoView.isPlaying) {
                    return
                }
                play.visibility = View.GONE
                pause.visibility = View.VISIBLE
            }

            override fun onPause() {
                if (videoView.isPlaying) {
                    return
                }
                pause.visibility = View.GONE
                play.visibility = View.VISIBLE
            }
        })

        // Videos without an audio track get no mute controls at all.
        if (videoMetaData.hasAudio) {
            val unmuteButton = imageView(Gravity.START or Gravity.BOTTOM, MediaControlIcons.mute)
            unmuteButton.contentDescription =
                videoComponent.controls[ControlType.MUTE]?.contentDescription

            val muteButton =
                imageView(Gravity.START or Gravity.BOTTOM, MediaControlIcons.unmute)
            muteButton.contentDescription =
                videoComponent.controls[ControlType.UNMUTE]?.contentDescription

            // Each toggle first sets the view's mute flag, then updateVolume applies that flag to
            // the player, and finally the icons are swapped.
            unmuteButton.setOnClickListener {
                videoView.setMute(false)
                updateVolume()
                updateMuteIcons(false, unmuteButton, muteButton)
            }

            muteButton.setOnClickListener {
                videoView.setMute(true)
                updateVolume()
                updateMuteIcons(true, unmuteButton, muteButton)
            }

            playPause.addView(unmuteButton)
            playPause.addView(muteButton)

            // The icons start in the muted state.
            updateMuteIcons(true, unmuteButton, muteButton)
        }
        // The video size, display size, controller and view are handed to the base class, which
        // does the placement.
        attachVideo(
            primaryContainerLayout,
            builderLayout,
            videoMetaData.dimension,
            displaySize,
            playPause,
            videoView
        )

        // The params are match-parent and centered, so the controller covers the video inside the
        // FrameLayout.
        val like = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        like.gravity = Gravity.CENTER

        playPause.layoutParams = like

        // The whole controller starts hidden and is shown from the prepared listener or, once
        // prepared, a tap.
        playPause.visibility = View.GONE

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag getVideoController() : completed" }
        return playPause
    }

    /**
     * Maps the view's mute flag to a player volume of 0 or 1 on both channels. It needs the
     * prepared player, because mediaPlayer is lateinit.
     */
    fun updateVolume() {
        val isMute = videoView.isMuted
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag updateVolume(): will try to update the media state to isMute=$isMute" }
        if (isMute) {
            mediaPlayer.setVolume(0.0f, 0.0f)
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f)
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag updateVolume(): updated media state to isMute=$isMute" }
    }
}
