/*
 * Checks that RecorderConfigurator turns a camcorder profile and recorder options into a prepared
 * MediaRecorder, using Robolectric's shadow to read back what was set.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class RecorderConfiguratorTest {
    @Test
    public void buildsAPreparedRecorderFromTheCamcorderProfile() throws Exception {
        // The profile asks for 30 fps, 640x480, 2,000,000 video bit/s and 96,000 audio bit/s; the
        // options supply the output path and 24 fps.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2_000_000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1);
        MediaRecorder recorder = new RecorderConfigurator(profile,
                new RecorderConfigurator.RecorderOptions("/tmp/out.mp4", 24, 0, null))
                .setAudioEnabled(true)
                .setOrientationHint(90)
                .buildRecorder();

        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadow.getState());
        // With audio enabled the source is the microphone, and video comes from a surface.
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        // The options' 24 fps takes precedence over the profile's 30, while the bit rates and
        // frame size come from the profile.
        assertEquals(24, shadow.getVideoFrameRate());
        assertEquals(2_000_000, shadow.getVideoEncodingBitRate());
        assertEquals(96_000, shadow.getAudioEncodingBitRate());
        assertEquals(640, shadow.getVideoWidth());
        assertEquals("/tmp/out.mp4", shadow.getOutputPath());
    }
}
