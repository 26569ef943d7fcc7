/*
 * Runs as an Android Service whose binder lets clients drive VNowAPI and receive its events.
 * CoreBinder forwards each client call to VNowAPI and owns an EventHandler registered with
 * VNowAPI; static sendMessage posts events onto that handler, which consumes some "coremsg" XML
 * messages itself (stopping local video, broadcasting an incoming call) and passes the rest to the
 * client callback. The binder and callback are static and shared: onBind creates and initialises
 * the binder, and onUnbind or onDestroy tears it down. onCreate stores the files directory in
 * VNowAPI and creates the media directories.
 */
package com.rentara.sdk.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;
import android.view.Surface;

import com.rentara.sdk.core.api.VNowAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VNowCoreService extends Service {
    private static final String TAG = "VNowCore";
    Context mContext = null;
    private final String actionName = Intent.ACTION_MAIN;

	public VNowCoreService() {
	}

    /**
     * Static so that static sendMessage can reach the handler; null between unbind and the next
     * bind.
     */
    private static CoreBinder mCoreBinder = null;
    /**
     * Single client callback, replaced by each setEventCallback and cleared when a call to it
     * throws RemoteException.
     */
    private static IVNowCoreCallback mCallback = null;
	private class CoreBinder extends IVNowCore.Stub {
        private EventHandler mEventHandler = null;

        /**
         * Idempotent: a live handler means already initialised. The handler is registered before
         * VNowAPI.init, so events raised during init already have a receiver.
         */
        private boolean init() {
            Log.d(TAG, "init");

            if (mEventHandler != null) {
                return true;
            }

            // Handler with no Looper argument binds to the calling thread, here the one running
            // onBind, so handleMessage runs there.
            mEventHandler = new EventHandler();
            VNowAPI.addMsgHandler(mEventHandler);

            Log.d(TAG, "init before");
            VNowAPI.init(Build.VERSION.RELEASE);
            Log.d(TAG, "init after");

            return true;
        }

        private boolean deInit() {
            Log.d(TAG, "deInit");

            // Tears down only when init ran, so repeated calls are harmless; reset precedes
            // unInit.
            if (mEventHandler != null) {
                VNowAPI.removeMsgHandler(mEventHandler);
                mEventHandler = null;
                VNowAPI.reset();
                VNowAPI.unInit();
            }

            Log.d(TAG, "deInit successful");
            return true;
        }

        @Override
        public void stopService() throws RemoteException {
            Log.d(TAG, "stopService");

            deInit();
            VNowCoreService.this.stopSelf();

            Log.d(TAG, "stopService successful");
        }

        @Override
        public void setEventCallback(IVNowCoreCallback callback)
                throws RemoteException {
            mCallback = callback;
        }

        @Override
        public void dispatchApi(String strCmd) throws RemoteException {
            VNowAPI.dispatchApi(strCmd);
        }

        @Override
        public void setRemoteVidSurface(Surface remoteVideoSurface)
                throws RemoteException {
            VNowAPI.setRemoteVidSurface(remoteVideoSurface);
        }

        @Override
        public void openLocalVideo(Surface previewSurface, String strParam)
                throws RemoteException {
            VNowAPI.openLocalVideo(previewSurface, strParam);
        }

        @Override
        public void closeLocalVideo() throws RemoteException {
            VNowAPI.closeLocalVideo();
        }

        @Override
        public void echoDelaySet(String strEchoDelayMs)
                throws RemoteException {
            // Non-numeric text makes parseInt throw NumberFormatException out of this binder call.
            VNowAPI.echoDelaySet(Integer.parseInt(strEchoDelayMs));
        }

        class EventHandler extends Handler {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String strEvent = bundle.getString("event");
                String strMsg = bundle.getString("msg");
                Log.d("EventHandler", "handleMessage: " + strMsg);

                try {
                    // Only "coremsg" events are parsed; a true result means processMsg handled it
                    // and the client is not told, while everything else reaches the callback
                    // unchanged.
                    if ("coremsg".equals(strEvent)) {
                        if (processMsg(strMsg)) {
                            return;
                        }
                    }
                    if (mCallback != null) {
                        mCallback.eventCallback(strEvent, strMsg);
                    }
                } catch (RemoteException e) {
                    // Dropping the failed callback keeps later events from calling it again.
                    mCallback = null;
                    e.printStackTrace();
                }
            }

            /**
             * Returns true only for a recognised Info tag it acted on; a null or blank message, a
             * parse error or no match returns false so the caller forwards the event.
             */
            private boolean processMsg(String strMsg) {
                ByteArrayInputStream tInputStringStream = null;

                /* transform the String type to InputStream type */
                try {
                    if (null != strMsg && !strMsg.trim().equals("")) {
                        // getBytes uses the platform default charset, which on Android is UTF-8,
                        // matching the encoding given to the parser.
                        tInputStringStream = new ByteArrayInputStream(
                                strMsg.getBytes());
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

                    // Scans tags in order and stops at the first Info tag it acts on.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                String name = parser.getName();

                                // Example: <Info EvtType="p2pcallin" CallerID="u1"/> broadcasts
                                // the call-in intent with userid "u1" and returns true.
                                if (name.equalsIgnoreCase("Info")) {
                                    name = parser.getAttributeValue(null, "EvtType");

                                    if (name != null && "stopvidenc".equals(name)) {
                                        Log.d("processMsg", "Stop video encoding.");
                                        VNowAPI.closeLocalVideo();
                                        return true;
                                    }
                                    else if (name != null && "p2pcallin".equals(name)) {
                                        name = parser.getAttributeValue(null, "CallerID");
                                        if (name != null) {
                                            Log.d("processMsg", name + " callin...");
                                            Intent intent = new Intent("com.rentara.brdcast.callin");
                                            intent.putExtra("userid", name);
                                            sendBroadcast(intent);
                                            return true;
                                        }
                                        // No CallerID: scanning continues, and with no later match
                                        // the message is forwarded to the client.
                                        Log.d("processMsg", "some body callin...?");
                                    }
                                }

                                break;

                            default:
                                break;
                        }

                        eventType = parser.next();
                    }
                    // Skipped on the early returns above; closing a ByteArrayInputStream has no
                    // effect anyway.
                    tInputStringStream.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
         }
    }

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "OnBind");

        // The first bind creates and initialises the shared binder; later binds reuse it until
        // onUnbind clears it.
        if (null == mCoreBinder) {
            mCoreBinder = new CoreBinder();
            mCoreBinder.init();
        }
        return mCoreBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "OnRebind");
        if (null == mCoreBinder) {
            mCoreBinder = new CoreBinder();
            mCoreBinder.init();
        }
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "OnUnbind");
        // Tears the session down before dropping the binder, so the next bind registers anew.
        if (mCoreBinder != null) {
            mCoreBinder.deInit();
            mCoreBinder = null;
        }
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		// Kept for CreateInform, which builds its intent and notification with it.
		mContext = getApplicationContext();

		String path = getApplicationContext().getFilesDir().getAbsolutePath();
		// VNowAPI reads the app's private files directory from this static field.
		VNowAPI.mFilePath = path;
		Log.d(TAG, "path:" + path);

		// Creates the image and video directories under external storage; mkdirs results are not
		// checked.
		File imgDir = new File(Environment.getExternalStorageDirectory() + "/vnow/image");
	    if (!imgDir.exists()) {
	    	imgDir.mkdirs();
	    }
	    
		File vidDir = new File(Environment.getExternalStorageDirectory() + "/vnow/video");
	    if (!vidDir.exists()) {
	    	vidDir.mkdirs();
	    }
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

        // Same teardown as onUnbind; after an unbind the binder is already null and this does
        // nothing.
        if (mCoreBinder != null) {
            mCoreBinder.deInit();
            mCoreBinder = null;
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		Notification notify = new Notification();
		// Runs the service in the foreground under notification id 1.
		startForeground(1, notify);

		super.onStartCommand(intent, flags, startId);
		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	// 用于创建pendingintent的intent信息
	public void CreateInform() {
		// The intent opens a fixed activity in a new task when the notification is tapped.
		Intent intent = new Intent(actionName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("com.rentara.sdk.sdkdemo",
				"com.rentara.sdk.sdkdemo.MainActivity");
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				intent, 0);

		// pendingintent就是针对用户某一个行为而准备的事件执行

		Notification notification = new Notification(R.drawable.icon, "vnow消息",
				System.currentTimeMillis());

		notification.setLatestEventInfo(mContext, "vnow消息", "点击查看详细内容",
				pendingIntent);
		notification.defaults = Notification.DEFAULT_SOUND;

		// The notification disappears when tapped and blinks the LED one second on, one second
		// off.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = 0x0000FFFF;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;

		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 100 makes each posting replace the previous one.
		nManager.notify(100, notification);
	}

    /**
     * Can be called from any thread; the message is queued to the binder's handler. Events are
     * dropped while no binder or handler exists.
     */
    public static void sendMessage(String strEvent, String strMsg) {
        // Reading the static field once keeps another thread nulling it between the check and the
        // use.
        CoreBinder coreBinder = mCoreBinder;
        Handler eventHandler = coreBinder == null ? null : coreBinder.mEventHandler;
        if (eventHandler == null) {
            Log.i(TAG, "sendMessage err");
            return;
        }

        Message msg =new Message();
        Bundle bundle = new Bundle();
        // These keys must match the ones handleMessage reads.
        bundle.putString("event", strEvent);
        bundle.putString("msg", strMsg);
        msg.setData(bundle);

        eventHandler.sendMessage(msg);
    }
}
