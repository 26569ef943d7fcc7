/*
 * Captures camera video into an H.264 MediaRecorder and hands that recorder to a native library
 * loaded when the class initialises. All state is static: the setters store the camera, preview
 * surface, camera id and encode parameters, and startPreview and startEncoder read them later, so
 * settings must be made before those calls to take effect. startEncoder passes the parameters to
 * native code, opens the camera if needed, unlocks it for the recorder, registers the recorder
 * natively and starts the native engine before prepare and start. stopEncoder ends the recorder
 * and native engine, and stopPreview separately releases the camera.
 */
package com.rentara.sdk.codec;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

public class VidEncoder {

	private static final String TAG = "VidEncoder";
	static {
		System.loadLibrary("videncoder");
	}
	
	/**
	 * Shared camera; while it is non-null, startPreview returns at once without applying any
	 * parameters, which includes a camera supplied through setCamera.
	 */
	private static Camera 				mCamera 			= null;
    private static MediaRecorder 		mMediaRecorder 		= null;
    private static Surface 				mPreviewSurface 	= null;
    private static final int 			mVideoEncoder = MediaRecorder.VideoEncoder.H264; 
    
    /**
     * Only read when startPreview opens the camera itself, so changing it has no effect while a
     * camera is held.
     */
    private static int 					mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    
    /**
     * Frames per second; startPreview multiplies it by 1000 because preview fps ranges are in
     * thousandths, so 30 gives the fixed range 30000 to 30000.
     */
    static int 							mEncoderFrameRate = 30;  
	static int 							mEncoderBitRate = 1000000;
	static int 							mEncoderVideoWidth 	= 640;
	static int 							mEncoderVideoHeight = 480;
	
	
    // parameters settings
	public static void setPreviewSurface(Surface previewSurface) {
		Log.d(TAG, "setPreviewSurface");
		mPreviewSurface = previewSurface;
	}
	
	public static void setCamera(Camera camera) {
		Log.d(TAG, "setCamera");
		mCamera = camera;
	}
	
	public static void setCameraID(int nCameraId) {
		Log.d(TAG, "setCameraID");
		mCameraId = nCameraId; 
	}
	
	public static void setEncoderBitRate(int nBitRate) {
		Log.d(TAG, "setEncoderBitRate");
		mEncoderBitRate = nBitRate;
	}
	
	public static void setEncoderFramerate(int nFrameRate) {
		Log.d(TAG, "setEncoderFrameRate");
		mEncoderFrameRate = nFrameRate;
	}
	
	public static void setEncoderVideosize(int nWidth, int nHeight) {
		Log.d(TAG, "setEncoderVideoSize");
		// One size drives both the camera preview size and the recorder output size.
		mEncoderVideoWidth  = nWidth;
		mEncoderVideoHeight = nHeight;
	}
	
	// methods
	public static boolean startPreview() {
		Log.d(TAG, "startPreview");
		
		if (mCamera != null) {
			return true;
		}
		
		mCamera = Camera.open(mCameraId);
		if (mCamera == null) {
			return false;
		}
		
		// Read-modify-write: only the three settings below change, and everything else keeps the
		// camera's current values.
		Camera.Parameters param = mCamera.getParameters();
        param.setPreviewSize(mEncoderVideoWidth, mEncoderVideoHeight);
        param.setPreviewFpsRange(mEncoderFrameRate*1000, mEncoderFrameRate*1000);
        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        mCamera.setParameters(param);
        // autoFocus throws while the camera has no running preview; continuous-video focus already
        // runs from the parameter alone.
        try {
            mCamera.autoFocus(null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        
		return true;
	}
	
	public static boolean stopPreview() {
		Log.d(TAG, "stopPreview");
		
		// Only releases the camera; a running recorder must be stopped first with stopEncoder.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		return true;
	}
	
	public static boolean startEncoder() {
		Log.d(TAG, "startEncoder");
		
		initEncoder(mEncoderFrameRate, mEncoderBitRate, mEncoderVideoWidth, mEncoderVideoHeight);

		if (mCamera == null) {
			startPreview();
		}
		
		// The camera must be unlocked before MediaRecorder.setCamera can use it.
		mCamera.unlock();
		
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		}
		else {
			// Resetting returns a reused recorder to its idle state so the configuration calls
			// below are valid again.
			mMediaRecorder.reset();
		}
		
	    mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    // RTP/AVP output, not public in the SDK
	    mMediaRecorder.setOutputFormat(7);
	    mMediaRecorder.setVideoFrameRate(mEncoderFrameRate);
	    mMediaRecorder.setVideoSize(mEncoderVideoWidth, mEncoderVideoHeight);
	    mMediaRecorder.setVideoEncodingBitRate(mEncoderBitRate);
	    
	    mMediaRecorder.setVideoEncoder(mVideoEncoder);
	    mMediaRecorder.setPreviewDisplay(mPreviewSurface);
	    mMediaRecorder.setOutputFile(FileDescriptor.in);
	    // A zero limit means no limit on duration or file size.
	    mMediaRecorder.setMaxDuration(0);
	    mMediaRecorder.setMaxFileSize(0);
	    // The native side receives the recorder before its engine starts.
	    setMediaRecorder(mMediaRecorder);
	    
	    startEngineEncoder();
	    
	    // prepare must precede start; on failure false is returned and the recorder stays in
	    // mMediaRecorder, so the next startEncoder resets and reuses it.
	    try {
	    	mMediaRecorder.prepare();
	    	mMediaRecorder.start();
	    } catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	    
	    return true;
	}

	public static boolean stopEncoder() {
		Log.d(TAG, "stopEncoder");
		
		// stop throws when nothing was recorded; the recorder is released and the native engine
		// stopped either way.
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Clearing the field makes the next startEncoder build a new recorder instead of
			// resetting a released one.
			mMediaRecorder.release();
			mMediaRecorder = null;
			stopEngineEncoder();
		}
		
		return true;
	}
	
    // JNI
	private static native void setMediaRecorder(MediaRecorder mediaRecorder);
	
	private static native void initEncoder(int nFrameRate, int nBitRate, int videoWidth, int videoHeight);
	
	private static native FileDescriptor getEncFd();
	
	private static native int startEngineEncoder();
	
	private static native void stopEngineEncoder();
	
}
