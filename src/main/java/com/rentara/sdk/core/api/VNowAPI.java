/*
 * Static bridge between the app and four native libraries, which are loaded when the class is
 * first used. Commands go in through dispatchApi as XML, and a takepicture request is handled here
 * in Java before the native dispatch. Events come back from native code through mmmwcb, and
 * picture results come from CameraCtrl; both are sent through sendMessage to every registered
 * Handler. openLocalVideo stores the parameter strings that openCamera reads, picks the native or
 * VidEncoder path, and records that choice in mVideoEncoderType so that closeLocalVideo and unInit
 * can undo the same path.
 */
package com.rentara.sdk.core.api;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;
import android.view.Surface;

import com.rentara.sdk.codec.VidEncoder;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VNowAPI {

	private static final String TAG = "VNowAPI";

	static {
		System.loadLibrary("videncoder");
		System.loadLibrary("viddecoder");
		System.loadLibrary("vnowapm_neon");
		System.loadLibrary("vnowapi");
	}
	
	// ----------------System API----------------------//
	public VNowAPI() {

	}
	
	/**
	 * Registers a handler for event messages; adding the same handler twice still keeps one entry.
	 */
	public static void addMsgHandler(Handler handler)
	{
		Log.i(TAG, "addMsgHandler");
		int nIndex = mListHandler.indexOf(handler);
		if(nIndex<0)
		{
			mListHandler.add(handler);
		}
	}
	public static void removeMsgHandler(Handler handler)
	{
		mListHandler.remove(handler);
	}

	/**
	 * Called from native code; forwards the event to all registered handlers.
	 * */
	public static void mmmwcb(String strEvent) {
		
		Log.i(TAG, "Recv Msg:" + strEvent);
		
		// Native events always go out with the event name "coremsg".
		sendMessage("coremsg", strEvent);
	}	

	public static int init(String strOsVersion) {

		// A second init first runs unInit, which closes local video and tears down the native
		// side.
		if (mIsInit) {
			unInit();
		}
		mIsInit = true;
		if(mTesting)
		{
			// In testing mode this thread wakes every second. While holding mMsgLock, it posts
			// each queued string to every handler with what set to 1, removes that string, and
			// pauses 100 ms before the next one.
			Thread msgThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {

				        try {
				              Thread.sleep(1000);
				        } catch (InterruptedException e) {
				              e.printStackTrace();
				        }
				        mMsgLock.lock();
				        while (mListMsg.size() > 0) {
							String strMsg = mListMsg.get(0);	        	
							for (int nIndex = 0; nIndex < mListHandler.size(); nIndex++) {
								Handler handler = mListHandler.get(nIndex);
								if (handler != null) {
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("msg", strMsg);
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							}
							
							mListMsg.remove(0);
							try {
					              Thread.sleep(100);
					        } catch (InterruptedException e) {
					              e.printStackTrace();
					        }
						}
				        mMsgLock.unlock();
					}
				}
			});
			msgThread.start();
			return 0;
			
		}
		else
		{
			VNowApiInit(strOsVersion);
			return 0;
		}
	}

	public static int unInit() {
		if(mTesting)
		{
			return 0;
		}
		mIsInit = false;
		// Camera and encoder are released before the native side is torn down.
		closeLocalVideo();
		VNowApiUnInit();
		return 0;
	}

	public static int reset() {
		if(mTesting)
		{
			return 0;
		}
		VNowApiReset();
		return 0;
	}	

	public static void dispatchApi(String strCmd) {
		Log.i(TAG, "dispatchApi:" + strCmd);
		// preDispatchApi returns true only after it has handled a takepicture request, and in that
		// case the command never reaches native code.
		if (!preDispatchApi(strCmd)){
			VNowApiXMLDispatch(strCmd);	
		}
	}		

	public static void setRemoteVidSurface(Surface remoteVideoSurface) {
		mRemoteVideoSurface = remoteVideoSurface;
		VNowSetRemoteVidSurface(remoteVideoSurface);
	}

	/**
	 * strParam holds camera id, frame rate, width, height, bitrate and encoder type, joined by
	 * '-', such as "1-15-640-480-512-1". Missing items come back as "", and a missing or
	 * non-numeric sixth item makes parseInt throw.
	 */
	public static void openLocalVideo(Surface previewSurface, String strParam) {
		mPreviewSurface = previewSurface;
		ParamParser parser = new ParamParser(strParam);
		mStrCameraID = parser.getParamItem(0);
		mStrVFrameRate = parser.getParamItem(1);
		mStrVideoWidth = parser.getParamItem(2);
		mStrVideoHeight = parser.getParamItem(3);
		mStrVideoBitRate = parser.getParamItem(4);
		// Reopening while encoding first tears down the previous session the way it was opened.
		if(mIsEncoding)
		{
			closeLocalVideo();
		}
		// Only types 0 and 1 open anything. Any other value still sets mIsEncoding, so a later
		// close skips both branches.
		mVideoEncoderType = Integer.parseInt(parser.getParamItem(5));
		mIsEncoding = true;
		
		if(mVideoEncoderType==0)
		{
			// Native path: the opened Camera goes to native code together with the raw parameter
			// string.
			openCamera();
			VNowOpenLocalVideo(mCamera, strParam);
		}
		else if(mVideoEncoderType==1)
		{
			Log.i(TAG, "cameraid:" + mStrCameraID + "  framerate:" + mStrVFrameRate
					+ "  width:" + mStrVideoWidth + "  height:" + mStrVideoHeight
					+ "  bitrate:" + mStrVideoBitRate);
			
			openCamera();
			
			// Integer.decode also accepts "0x" or "#" hex and leading-zero octal, so "010" decodes
			// here as 8.
			int nCameraID = Integer.decode(mStrCameraID);
			int nVideoFrameRate = Integer.decode(mStrVFrameRate);
			int nVideoWidth= Integer.decode(mStrVideoWidth);
			int nVideoHeight = Integer.decode(mStrVideoHeight);
			int nVideoBitRate  = Integer.decode(mStrVideoBitRate);
						
			// The encoder is fully configured and the native Ex session is opened before
			// startEncoder runs.
			VidEncoder.setCamera(mCamera);
			VidEncoder.setCameraID(nCameraID);
			VidEncoder.setPreviewSurface(previewSurface);
			VidEncoder.setEncoderVideosize(nVideoWidth, nVideoHeight);
			VidEncoder.setEncoderFramerate(nVideoFrameRate);
			VidEncoder.setEncoderBitRate(nVideoBitRate);
			VNowOpenLocalVideoEx();
			VidEncoder.startEncoder();
		}		
	}

	/**
	 * Does nothing unless a session is open. It undoes the path recorded in mVideoEncoderType:
	 * native close and then camera for type 0; encoder stop, camera release and then native close
	 * for type 1.
	 */
	public static void closeLocalVideo() {
		if (!mIsEncoding) {
			return;
		}
		mIsEncoding = false;
		
		if(mVideoEncoderType==0)
		{
			VNowCloseLocalVideo();
			closeCamera();
		}
		else if(mVideoEncoderType==1)
		{
			VidEncoder.stopEncoder();
			closeCamera();
			VNowCloseLocalVideoEx();
		}
	}

	public static void echoDelaySet(int nEchoDelayMs) {
		VNowEchoDelaySet(nEchoDelayMs);
	}
	
    private static native int VNowApiInit(String strOsVersion);
	private static native int VNowApiUnInit();
	private static native int VNowApiReset();
	private static native int VNowApiXMLDispatch(String strCmd);
	private static native int VNowSetRemoteVidSurface(Surface remoteVideoSurface);
	private static native int VNowOpenLocalVideo(Camera camera, String strParam);
	private static native int VNowCloseLocalVideo();
	private static native int VNowOpenLocalVideoEx();
	private static native int VNowCloseLocalVideoEx();
	private static native int VNowGetStatus();
	private static native int VNowEchoDelaySet(int nEchoDelayMs);
	
	/**
	 * Scans the XML for an element named Info, matched without regard to case, whose DispType is
	 * exactly "takepicture". If it finds one, it takes a picture and returns true. A null or blank
	 * command, a parse error, or no match returns false.
	 */
	private static boolean preDispatchApi(String strCmd) {
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (strCmd != null && !strCmd.trim().equals("")) {
				tInputStringStream = new ByteArrayInputStream(strCmd.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (tInputStringStream == null) {
			return false;
		}

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Info")) {
						String strDispatchType = parser.getAttributeValue(null,
								"DispType");
						if (strDispatchType != null
								&& "takepicture".equals(strDispatchType)) {
							Log.d("preDispatchApi", "takepicture");
							takePicture();
							return true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// -----------start camera control---------------------------//
	private static void openCamera() {
		// Releases any earlier camera first, so reopening never holds two.
		closeCamera();
		int nCameraID = Integer.parseInt(mStrCameraID);
		// Any id other than 0 or 1 falls back to camera 0.
		if(nCameraID!=0 && nCameraID!=1)
		{
			nCameraID = 0;
		}
		
		mCamera = Camera.open(nCameraID);
		if(mCamera==null){
			return;
		}
		
		int nVideoWidth = Integer.parseInt(mStrVideoWidth);
		int nVideoHeight = Integer.parseInt(mStrVideoHeight);
		Integer.parseInt(mStrVFrameRate);
		
		List<Camera.Size> listPicturesize = mCamera.getParameters().getSupportedPictureSizes();
		List<Camera.Size> listPreviewsize = mCamera.getParameters().getSupportedPreviewSizes();
		List<Camera.Size> listVideosize = mCamera.getParameters().getSupportedVideoSizes();
		List<int[]> listPreviewFpsRanges = mCamera.getParameters().getSupportedPreviewFpsRange();
		
		Camera.Size perfectPicSize = mCamera.new Size(1024, 768);
		Camera.Size perfectPreSize = mCamera.new Size(nVideoWidth, nVideoHeight);
		Camera.Size perfectVidSize = mCamera.new Size(nVideoWidth, nVideoHeight);
		
		int[] perfectFpsRange = new int[2];
		int nVideoFrameRate = Integer.decode(mStrVFrameRate);
		// Camera fps ranges are given in thousandths of a frame per second, so 15 fps becomes
		// 15000..15000.
		perfectFpsRange[0] =  nVideoFrameRate*1000;
		perfectFpsRange[1] =  nVideoFrameRate*1000;
		
		// Picture size aims for 1024x768, while preview and video sizes aim for the requested
		// width and height.
		mPictureSize = getPerfectSize(listPicturesize,perfectPicSize);
		mPreviewSize = getPerfectSize(listPreviewsize,perfectPreSize);
		mVideoSize = getPerfectSize(listVideosize, perfectVidSize);
		mPreviewFpsRange = getPerfectFpsRange(listPreviewFpsRanges,perfectFpsRange);
		

		Camera.Parameters param = mCamera.getParameters();
		Log.i(TAG, param.flatten());
		// If no size could be picked, 1024x768 is set directly.
		if (null != mPictureSize) {
			param.setPictureSize(mPictureSize.width, mPictureSize.height);
		} else {
			param.setPictureSize(1024, 768);
		}
		
		if (null != mPreviewSize) {
			param.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		}else {
			param.setPreviewSize(1024, 768);
		}
		
		if(null != mPreviewFpsRange){
			param.setPreviewFpsRange(mPreviewFpsRange[0],mPreviewFpsRange[1]);
			Log.i(TAG, "set previewfpsrange("+ mPreviewFpsRange[0] + "," + mPreviewFpsRange[1] +")");
		}
		
		// Continuous video focus is turned on only when the device lists it; otherwise the focus
		// mode is left as it is.
		List<String> focusModes = param.getSupportedFocusModes();
		if (focusModes != null) {
			for (int i = 0; i < focusModes.size(); i++) {
				String mode = focusModes.get(i);
				if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					break;
				}
			}
		}
		
		mCamera.setParameters(param);
	}
	
	private static void closeCamera() {
		if (mCamera != null) {
			// Locks the camera to this process again before it is released. Setting mCamera to
			// null makes later calls no-ops.
			mCamera.lock();
			mCamera.release();
			mCamera = null;
			
		}
	}

	private static void takePicture() {
		if (mCamera != null) {
			Log.i(TAG, "takePicture");
			// Only the JPEG callback is given, so CameraCtrl gets the compressed image data.
			mCamera.takePicture(null, null, mCameraCtrl);
		} else {
			Log.i(TAG, "takePicture, bug camera is null!");
		}
	}

	private static CameraCtrl mCameraCtrl = new CameraCtrl();

	private static class CameraCtrl implements Camera.AutoFocusCallback,
			Camera.PictureCallback {
		/**
		 * Counter appended to each file name. It is shared across all instances and goes up only
		 * after a successful write.
		 */
		private static int mPhotoIdx = 1;

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}

		public void onPictureTaken(byte[] data, Camera camera) {
			final StringBuffer sbOutputPath = new StringBuffer();
			if (camera != null) {
				Log.i(TAG, "onPictureTaken startPreview");
				// Preview stops after a capture, so it is restarted here.
				camera.startPreview();
			}

			try {
				// Result path looks like <external storage>/vnow/image/<yyyyMMddHHmmss>-<n>.jpg.
				// The directory is not created here.
				sbOutputPath.append(Environment.getExternalStorageDirectory() + "/vnow/image/");
				sbOutputPath.append(DateFormat.format("yyyyMMddHHmmss",
						new Date()).toString());
				sbOutputPath.append("-");
				sbOutputPath.append(mPhotoIdx);
				sbOutputPath.append(".jpg");

				FileOutputStream out = null;
				try {
					Log.i(TAG, "onPictureTaken output path:"
							+ sbOutputPath.toString());
					out = new FileOutputStream(sbOutputPath.toString());
					out.write(data);
					out.close();
				} catch (Exception e) {
					Log.i(TAG, "onPictureTaken create file failed!"
							+ e.toString());
					// When the write fails, listeners get Result="1" with an empty path.
					String strMsg = "<root><Info EvtType=\"takepicture\" path=\"\""
							+ " Result=\"1\" /></root>";
					sendMessage("coremsg", strMsg);
					if (out != null) {
						out.close();
					}
					return;
				}
			} catch (Exception e) {
				// Failures that reach this outer catch, such as close throwing inside the inner
				// catch, send no event.
				Log.i(TAG, "onPictureTaken create file failed!" + e.toString());
				return;
			}

			mPhotoIdx++;
			String strMsg = "<root><Info EvtType=\"takepicture\" path=\""
					+ sbOutputPath.toString() + "\"" + " Result=\"0\" /></root>";
			sendMessage("coremsg", strMsg);
			return;
		}
	}
	
	/**
	 * Treats the list as sorted by area, either way, and checks which way by comparing first and
	 * last. Scanning from the smallest, it keeps the last size whose area does not exceed the
	 * target. Example: with sizes 176x144, 320x240 and 640x480 and a target of 400x300 (120000),
	 * it keeps 320x240 (76800) and stops at 640x480. If even the smallest size is larger than the
	 * target, the smallest is returned. A list of one is returned whatever its size.
	 */
	private static Camera.Size getPerfectSize(List<Camera.Size> listSize, Camera.Size perfectSize){
		if(listSize==null || perfectSize==null)
		{
			return null;
		}
		else if(listSize.size()==1)
		{
			return listSize.get(0);
		}
		
		Camera.Size retSize = null;
		int nInputSize = perfectSize.width*perfectSize.height;
		int nFirstSize = listSize.get(0).width * listSize.get(0).height;
		int nLastSize = listSize.get(listSize.size()-1).width * listSize.get(listSize.size()-1).height;
		if(nFirstSize>nLastSize){
			retSize = listSize.get(listSize.size()-1);
			for(int index=listSize.size()-1;index>=0;index--)
			{
				int nTempSize = listSize.get(index).width * listSize.get(index).height;
				if(nTempSize>nInputSize)
				{
					break;
				}
				retSize = listSize.get(index);
			}		
		}
		else{
			retSize = listSize.get(0);
			for(int index=0;index<listSize.size();index++)
			{
				int nTempSize = listSize.get(index).width * listSize.get(index).height;
				if(nTempSize>nInputSize)
				{
					break;
				}
				retSize = listSize.get(index);
			}			
		}
		
		return retSize;
	}
	
	/**
	 * An exact match of both ends wins at once. Otherwise it keeps the last range whose maximum
	 * equals the target's. Example: for a target of 15000..15000 with [7000,15000] and
	 * [10000,30000], it returns [7000,15000]. A list of one is returned as it is, and an empty
	 * list gives null.
	 */
	private static int [] getPerfectFpsRange(List<int[]> listSize, int [] perfectRange){
		int [] retRange = new int[2];
		retRange[0] = 0;
		retRange[1] = 0;
		if(listSize.size()==0)
		{
			return null;
		}
		else if(listSize.size()==1)
		{
			int[] fpsRange = listSize.get(0);
			retRange[0] = fpsRange[0];
			retRange[1] = fpsRange[1];
			return retRange;
		}
		
		int size = listSize.size();
		for(int index=0;index<size;index++)
		{
			int[] tempRange = listSize.get(index);
			if(tempRange[0] ==perfectRange[0] && tempRange[1] ==perfectRange[1])
			{
				retRange[0] = tempRange[0];
				retRange[1] = tempRange[1];
				break;
			}
			else if(tempRange[1] ==perfectRange[1])
			{
				retRange[0] = tempRange[0];
				retRange[1] = tempRange[1];			
			}
		}
		
		// A zero at either end means nothing matched. A listed range starting at 0 is also treated
		// as no match.
		if(retRange[0] == 0 || retRange[1] ==0)
		{
			return null;
		}
		else
		{
			return retRange;
		}
	}

	// ---------------Member------------------------//	
	private static boolean mTesting = false;
	private static boolean mIsInit = false;

	public static String mFilePath="";
	/**
	 * Handlers that receive every event. sendMessage goes through them in order.
	 */
	private static ArrayList<Handler> mListHandler = new ArrayList<Handler>();

	private static Camera mCamera = null;
	static Surface mPreviewSurface = null;
	static Surface mRemoteVideoSurface = null;

	/**
	 * Text settings filled from the last openLocalVideo call; openCamera parses them.
	 */
	static String mStrCameraID = "0";
	static String mStrVFrameRate = "15";
	static String mStrVideoWidth = "320";
	static String mStrVideoHeight = "240";
	static String mStrVideoBitRate = "384";

	
	
	//Camera Param
	static Camera.Size mPictureSize = null;
	static Camera.Size mPreviewSize = null;
	static Camera.Size mVideoSize = null;
	static int [] mPreviewFpsRange = null;
	
	/**
	 * 0 selects the native camera path and 1 selects the VidEncoder path; the value is read by
	 * closeLocalVideo.
	 */
	static int mVideoEncoderType = 0;
	static boolean mIsEncoding = false;

	private static Lock mMsgLock = new ReentrantLock();
	/**
	 * Queue drained only by the testing thread in init, under mMsgLock.
	 */
	private static ArrayList<String> mListMsg = new ArrayList<String>();
	
	/**
	 * Each non-null handler gets a new Message whose bundle holds "event" and "msg". The what
	 * field is left at 0, unlike the testing thread's 1, and delivery happens on each Handler's
	 * own looper.
	 */
	private static void sendMessage(String strEvent, String strMsg) {
	
		for (int nIndex = 0; nIndex < mListHandler.size(); nIndex++) {
			Handler handler = mListHandler.get(nIndex);
			if (handler != null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("event", strEvent);
				bundle.putString("msg", strMsg);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
}
