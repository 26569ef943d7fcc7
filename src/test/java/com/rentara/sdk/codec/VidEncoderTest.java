/*
 * Drives the static VidEncoder camera and recorder under Robolectric and checks the results
 * through shadow objects, reading the private static mCamera and mMediaRecorder fields by
 * reflection. Setters must be called before startPreview or startEncoder for their values to show
 * up in the asserted camera parameters and recorder settings, and stopPreview or stopEncoder is
 * expected to release what the start call opened.
 */
package com.rentara.sdk.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VidEncoderTest {
    /**
     * Reads the private static field by reflection, so renaming mCamera in VidEncoder breaks every
     * test that calls this helper.
     */
    private static Camera camera() {
        return ReflectionHelpers.getStaticField(VidEncoder.class, "mCamera");
    }

    @Test
    public void startPreviewOpensAndConfiguresCamera() {
        VidEncoder.setCameraID(1);
        VidEncoder.setEncoderVideosize(320, 240);
        VidEncoder.setEncoderFramerate(15);
        VidEncoder.startPreview();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters params = camera().getParameters();
        assertEquals(320, params.getPreviewSize().width);
        assertEquals(240, params.getPreviewSize().height);
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        // The camera API reports preview frame rates multiplied by 1000, so the 15 fps set above
        // appears as 15000 in the upper bound.
        assertEquals(15000, fps[1]);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void stopPreviewReleasesCameraSoStartPreviewOpensAgain() {
        VidEncoder.startPreview();
        Camera first = camera();
        VidEncoder.stopPreview();
        assertTrue(shadowOf(first).isReleased());
        VidEncoder.startPreview();
        assertTrue(camera() != first && !shadowOf(camera()).isReleased());
    }

    @Test
    public void startEncoderRecordsAndStopEncoderReleases() {
        VidEncoder.setEncoderVideosize(320, 240);
        VidEncoder.setEncoderFramerate(15);
        VidEncoder.setEncoderBitRate(256000);
        VidEncoder.startEncoder();
        MediaRecorder mediaRecorder = ReflectionHelpers.getStaticField(VidEncoder.class, "mMediaRecorder");
        ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The recorder must be driven by the same Camera object held in mCamera, not a second one.
        assertEquals(camera(), recorder.getCamera());
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(15, recorder.getVideoFrameRate());
        assertEquals(256000, recorder.getVideoEncodingBitRate());
        VidEncoder.stopEncoder();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void stopEncoderReleasesRecorderWhenStopFindsNothingRecorded() {
        // MediaRecorder.stop throws a RuntimeException when nothing valid was recorded; this
        // override imitates that so the test can check that stopEncoder still releases the
        // recorder instead of leaving it held.
        MediaRecorder mediaRecorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        ReflectionHelpers.setStaticField(VidEncoder.class, "mMediaRecorder", mediaRecorder);
        VidEncoder.stopEncoder();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
    }
}
