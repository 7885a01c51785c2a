/*
 * Creates a MediaRecorder and fully prepares it from one of two device profile sources: the newer
 * EncoderProfiles or the legacy CamcorderProfile. Caller options replace the profile's bit rates
 * and frame rate only when they are given as positive values. A constructor fixes the profile
 * source, the factory and the options, and the chained setters add audio and orientation.
 * buildRecorder then applies everything in the order MediaRecorder requires: sources, output
 * format, encoders and rates, output file, orientation hint, and finally prepare. If any step
 * throws, the recorder is released before the exception is rethrown.
 */
package media;

import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaRecorder;

import java.io.IOException;

import utils.VersionUtils;

/**
 * Helper class using builder pattern for initializing a MediaRecorder instance
 */
public class RecorderConfigurator {

    /**
     * Each constructor sets one of these two profiles and nulls the other, so buildRecorder can
     * tell which branch to take.
     */
    public final EncoderProfiles encoderProfiles;
    public final CamcorderProfile camcorderProfile;

    /**
     * buildRecorder gets its MediaRecorder only through create(), so passing a subclass changes
     * which instance gets configured.
     */
    public final RecorderFactory recorderFactory;
    public final RecorderOptions options;
    /**
     * Defaults to false, in which case buildRecorder sets no audio source, encoder or rates.
     */
    public boolean audioEnabled;
    /**
     * Defaults to 0 and is passed unchanged to MediaRecorder.setOrientationHint.
     */
    public int orientationHint;

    public static class RecorderOptions {
        /**
         * A null or non-positive value in any of these rate fields means the profile's own value
         * is used instead.
         */
        public final Integer videoBitRate; // bps
        public final Integer videoFrameRate; // fps
        public final Integer audioBitRate; // bps
        public final String outputFile;

        public RecorderOptions(
                String outputFile,
                Integer videoFrameRate,
                Integer videoBitRate,
                Integer audioBitRate
        ) {
            this.outputFile = outputFile;
            this.videoFrameRate = videoFrameRate;
            this.videoBitRate = videoBitRate;
            this.audioBitRate = audioBitRate;
        }
    }

    public static class RecorderFactory {
        public MediaRecorder create() {
            return new MediaRecorder();
        }
    }

    /**
     * The two-argument constructors differ only in supplying a default RecorderFactory.
     */
    public RecorderConfigurator(
            CamcorderProfile profile,
            RecorderOptions options) {
        this(profile, new RecorderFactory(), options);
    }

    public RecorderConfigurator(
            EncoderProfiles profiles,
            RecorderOptions options) {
        this(profiles, new RecorderFactory(), options);
    }

    public RecorderConfigurator(
            CamcorderProfile profile,
            RecorderFactory recorderFactory,
            RecorderOptions options) {
        this.camcorderProfile = profile;
        this.encoderProfiles = null;
        this.recorderFactory = recorderFactory;
        this.options = options;
    }

    public RecorderConfigurator(
            EncoderProfiles encoderProfiles,
            RecorderFactory recorderFactory,
            RecorderOptions options) {
        this.encoderProfiles = encoderProfiles;
        this.camcorderProfile = null;
        this.recorderFactory = recorderFactory;
        this.options = options;
    }

    public RecorderConfigurator setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    public RecorderConfigurator setOrientationHint(int orientationHint) {
        this.orientationHint = orientationHint;
        return this;
    }

    /**
     * Every call creates a new recorder; once it is returned prepared, the caller owns it and must
     * release it.
     */
    public MediaRecorder buildRecorder() throws IOException {
        MediaRecorder recorder = this.recorderFactory.create();
        try {
            // The audio and video sources are set before setOutputFormat, because MediaRecorder
            // rejects them afterwards.
            if (this.audioEnabled) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // EncoderProfiles are used only when the platform supports them and one was given;
            // otherwise the camcorder profile is tried.
            if (VersionUtils.isEncoderProfilesSupported() && this.encoderProfiles != null) {

                recorder.setOutputFormat(this.encoderProfiles.getRecommendedFileFormat());

                // Only the first video profile is used; an empty list throws
                // IndexOutOfBoundsException, which is caught below and releases the recorder.
                final EncoderProfiles.VideoProfile video =
                        this.encoderProfiles.getVideoProfiles().get(0);


                if (this.audioEnabled) {
                    final EncoderProfiles.AudioProfile audio =
                            this.encoderProfiles.getAudioProfiles().get(0);

                    recorder.setAudioEncoder(audio.getCodec());
                    // For example, an audioBitRate of null or 0 gives audio.getBitrate(), while
                    // 128000 is used as is.
                    recorder.setAudioEncodingBitRate(
                            options.audioBitRate != null && options.audioBitRate > 0 ?
                                    options.audioBitRate : audio.getBitrate()
                    );
                    recorder.setAudioSamplingRate(audio.getSampleRate());
                }

                recorder.setVideoEncoder(video.getCodec());
                recorder.setVideoEncodingBitRate(
                        options.videoBitRate != null && options.videoBitRate > 0 ?
                                options.videoBitRate : video.getBitrate()
                );
                // The frame rate follows the same rule: videoFrameRate 30 gives 30, and -1 falls
                // back to video.getFrameRate().
                recorder.setVideoFrameRate(
                        options.videoFrameRate != null && options.videoFrameRate > 0 ?
                                options.videoFrameRate : video.getFrameRate()
                );
                recorder.setVideoSize(video.getWidth(), video.getHeight());
            } else if (this.camcorderProfile != null) {
                recorder.setOutputFormat(this.camcorderProfile.fileFormat);


                if (this.audioEnabled) {
                    recorder.setAudioEncoder(camcorderProfile.audioCodec);
                    recorder.setAudioEncodingBitRate(options.audioBitRate != null && options.audioBitRate > 0 ?
                            options.audioBitRate : camcorderProfile.audioBitRate);
                    recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                }

                recorder.setVideoEncoder(camcorderProfile.videoCodec);

                recorder.setVideoEncodingBitRate(options.videoBitRate != null && options.videoBitRate > 0 ?
                    options.videoBitRate : camcorderProfile.videoBitRate);
                recorder.setVideoFrameRate(options.videoFrameRate != null && options.videoFrameRate > 0 ?
                        options.videoFrameRate : camcorderProfile.videoFrameRate);
                recorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            }

            // Output file and orientation are set after the encoders and before prepare, as
            // MediaRecorder requires.
            recorder.setOutputFile(this.options.outputFile);

            recorder.setOrientationHint(this.orientationHint);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            throw e;
        }
        return recorder;
    }
}
