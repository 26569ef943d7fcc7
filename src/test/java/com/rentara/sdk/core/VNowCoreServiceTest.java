/*
 * Exercises VNowCoreService in one process: each test creates and binds a fresh service and
 * registers a callback that records forwarded events in order. Engine output is injected through
 * VNowAPI.mmmwcb or VNowCoreService.sendMessage and reaches the callback only after the main
 * looper is idled, while commands go in through the IVNowCore binder. Camera and recorder state is
 * read from static fields by reflection and checked through Robolectric shadows.
 */
package com.rentara.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Surface;

import com.rentara.sdk.codec.VidEncoder;
import com.rentara.sdk.core.api.VNowAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VNowCoreServiceTest {
    /**
     * Built and created anew before each test and destroyed after it, so each test starts from a
     * freshly created service.
     */
    private ServiceController<VNowCoreService> controller;
    /**
     * Because asInterface is given a binder from the same process, it returns the local Stub
     * itself, so calls here run synchronously and any exception they throw reaches the test
     * directly.
     */
    private IVNowCore core;
    private final List<String> events = new ArrayList<>();

    private final IVNowCoreCallback.Stub callback = new IVNowCoreCallback.Stub() {
        @Override
        public void eventCallback(String strEvent, String strMsg) {
            events.add(strEvent + ":" + strMsg);
        }
    };

    @Before
    public void bind() throws RemoteException {
        controller = Robolectric.buildService(VNowCoreService.class).create();
        // Registering the callback here is what every event assertion relies on; tests that expect
        // no events are checking that the service dropped them, not that no callback existed.
        core = IVNowCore.Stub.asInterface(controller.get().onBind(new Intent()));
        core.setEventCallback(callback);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static void idle() {
        // Robolectric queues posts to the main looper until it is idled, so events posted by the
        // service stay pending until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera camera() {
        return ReflectionHelpers.getStaticField(VNowAPI.class, "mCamera");
    }

    private static MediaRecorder recorder() {
        return ReflectionHelpers.getStaticField(VidEncoder.class, "mMediaRecorder");
    }

    // bind
    @Test
    public void bindBuildsOneBinderWhoseHandlerGetsEngineEvents() {
        // A second onBind must return the very object already wrapped in core, so the service
        // builds a single binder and reuses it.
        assertSame(core, controller.get().onBind(new Intent()));
        VNowAPI.mmmwcb("<root/>");
        idle();
        assertEquals(List.of("coremsg:<root/>"), events);
    }

    // events
    @Test
    public void eventReachesCallbackOnlyWhenLooperRuns() {
        VNowCoreService.sendMessage("coremsg", "<root><Info EvtType=\"other\" /></root>");
        assertTrue(events.isEmpty());
        idle();
        assertEquals(List.of("coremsg:<root><Info EvtType=\"other\" /></root>"), events);
    }

    @Test
    public void callInIsBroadcastWithCaller() {
        VNowAPI.mmmwcb("<root><Info EvtType=\"p2pcallin\" CallerID=\"alice\" /></root>");
        idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.rentara.brdcast.callin", sent.get(0).getAction());
        assertEquals("alice", sent.get(0).getStringExtra("userid"));
        // A p2pcallin event is turned into an application broadcast carrying CallerID as the
        // userid extra and is not also forwarded to the callback.
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopVidEncClosesLocalVideo() throws RemoteException {
        core.openLocalVideo(null, "0-15-640-480-384000-0");
        Camera camera = camera();
        VNowAPI.mmmwcb("<root><Info EvtType=\"stopvidenc\" /></root>");
        idle();
        // The stopvidenc event makes the service close local video itself, releasing the camera
        // opened above, and it produces no callback event.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(events.isEmpty());
    }

    @Test
    public void failingCallbackIsDropped() throws RemoteException {
        final int[] calls = {0};
        core.setEventCallback(new IVNowCoreCallback.Stub() {
            @Override
            public void eventCallback(String strEvent, String strMsg) throws RemoteException {
                calls[0]++;
                throw new RemoteException("client gone");
            }
        });
        VNowAPI.mmmwcb("<root/>");
        VNowAPI.mmmwcb("<root/>");
        idle();
        // Two messages were queued, but only the first reaches the failing callback: once it
        // throws RemoteException the service stops calling it.
        assertEquals(1, calls[0]);
    }

    // commands
    @Test
    public void commandsOtherThanTakePictureGoToEngine() throws RemoteException {
        core.dispatchApi("<root><Info DispType=\"login\" /></root>");
        core.dispatchApi("<root><Info DispType=\"takepicture\" /></root>");
        core.dispatchApi("");
        idle();
        // Neither the login command, a takepicture sent with no local video open, nor an empty
        // command string produces a callback event, and none of them throws.
        assertTrue(events.isEmpty());
    }

    // remote surface and echo delay
    @Test
    public void remoteSurfaceAndEchoDelayReachEngine() throws RemoteException {
        core.setRemoteVidSurface(new Surface(new SurfaceTexture(0)));
        core.echoDelaySet("120");
        try {
            // The delay string is parsed as a number on the calling thread, so a non-numeric value
            // surfaces as NumberFormatException in the caller rather than being ignored.
            core.echoDelaySet("abc");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    // open local video
    @Test
    public void openType0ConfiguresNearestCameraSettings() throws RemoteException {
        // Items split on '-': the first is the open type, then frame rate 15, width 640, height
        // 480 and bit rate 384000; the last item is not checked here.
        core.openLocalVideo(null, "0-15-640-480-384000-0");
        Camera.Parameters params = camera().getParameters();
        assertEquals(640, params.getPreviewSize().width);
        // The picture width comes out as 800 though 640 was requested, so the picture size is not
        // copied from the request.
        assertEquals(800, params.getPictureSize().width);
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        assertEquals(15000, fps[0]);
        assertEquals(15000, fps[1]);
    }

    @Test
    public void openPicksLargestSizeFromDescendingList() throws RemoteException {
        Camera preset = Camera.open(0);
        // The test relies on these parameters carrying over when the service opens the same
        // camera, giving a preview size list ordered largest first; asking for 1280x720 must
        // select the first entry rather than a smaller one later in the list.
        preset.getParameters().set("preview-size-values", "1280x720,640x480,320x240");
        preset.release();
        core.openLocalVideo(null, "0-15-1280-720-384000-0");
        assertEquals(1280, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void openType1RecordsH264AtRequestedSettings() throws RemoteException {
        core.openLocalVideo(null, "1-15-640-480-384000-1");
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertSame(camera(), recorder.getCamera());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(15, recorder.getVideoFrameRate());
        assertEquals(384000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
    }

    @Test
    public void reopenClosesRunningSessionTheWayItWasOpened() throws RemoteException {
        core.openLocalVideo(null, "1-15-640-480-384000-1");
        MediaRecorder recorder = recorder();
        core.openLocalVideo(null, "0-15-640-480-384000-0");
        // Opening again while a type 1 session runs must tear that session down its own way, which
        // releases its recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    // close local video
    @Test
    public void closeStopsRecorderAndReleasesCamera() throws RemoteException {
        core.openLocalVideo(null, "1-15-640-480-384000-1");
        MediaRecorder recorder = recorder();
        Camera camera = camera();
        core.closeLocalVideo();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shadowOf(camera).isReleased());
    }

    // take a picture
    @Test
    public void takePictureWritesJpegAndReportsPath() throws RemoteException {
        core.openLocalVideo(null, "0-15-640-480-384000-0");
        core.dispatchApi("<root><Info DispType=\"takepicture\" /></root>");
        idle();
        assertEquals(1, events.size());
        String event = events.get(0);
        // The reported path must end in vnow/image/, a name of 14 digits, a dash and further
        // digits, then .jpg, with Result 0 for success.
        assertTrue(event, event.matches("coremsg:<root><Info EvtType=\"takepicture\" path=\".*/vnow/image/"
                + "\\d{14}-\\d+\\.jpg\" Result=\"0\" /></root>"));
        String path = event.replaceAll(".*path=\"([^\"]*)\".*", "$1");
        assertTrue(new File(path).isFile());
    }

    @Test
    public void takePictureReportsFailureWhenFileCannotBeWritten() throws RemoteException {
        core.openLocalVideo(null, "0-15-640-480-384000-0");
        // File.delete removes only an empty directory; the folder made when the service was
        // created is still empty here, so it goes and writing the picture then fails.
        new File(Environment.getExternalStorageDirectory(), "vnow/image").delete();
        core.dispatchApi("<root><Info DispType=\"takepicture\" /></root>");
        idle();
        assertEquals(List.of("coremsg:<root><Info EvtType=\"takepicture\" path=\"\" Result=\"1\" /></root>"),
                events);
    }

    // stopService
    @Test
    public void stopServiceUnregistersHandlerAndStops() throws RemoteException {
        core.stopService();
        VNowAPI.mmmwcb("<root/>");
        idle();
        assertTrue(events.isEmpty());
        // After stopService the service has called stopSelf and its handler is gone: neither
        // engine output nor a direct sendMessage reaches the callback any more.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        VNowCoreService.sendMessage("coremsg", "<root/>");
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void unbindUnregistersAndRebindRegistersOnce() throws RemoteException {
        // Unbinding alone unregisters the handler; rebinding registers it again exactly once,
        // which is why one injected message yields one event rather than two.
        controller.unbind();
        VNowAPI.mmmwcb("<root/>");
        idle();
        assertTrue(events.isEmpty());
        IVNowCore.Stub.asInterface(controller.get().onBind(new Intent())).setEventCallback(callback);
        VNowAPI.mmmwcb("<root/>");
        idle();
        assertEquals(List.of("coremsg:<root/>"), events);
    }

    // service start
    @Test
    public void createMakesFoldersAndStartGoesForeground() {
        VNowCoreService service = controller.get();
        assertEquals(service.getFilesDir().getAbsolutePath(), VNowAPI.mFilePath);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "vnow/image").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "vnow/video").isDirectory());
        // A start command is what moves the service into the foreground with a notification.
        controller.startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    // notification
    @Test
    public void createInformPostsNotificationOpeningDemo() {
        controller.get().CreateInform();
        NotificationManager manager = (NotificationManager) controller.get()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("vnow消息", notification.tickerText);
        assertEquals(R.drawable.icon, notification.icon);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.rentara.sdk.sdkdemo.MainActivity", intent.getComponent().getClassName());
    }
}
