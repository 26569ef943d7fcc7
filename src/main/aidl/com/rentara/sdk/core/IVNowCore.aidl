package com.rentara.sdk.core;

import android.view.Surface;
import com.rentara.sdk.core.IVNowCoreCallback;

/**
 * Remote interface of VNowCoreService, handed to clients by onBind.
 */
interface IVNowCore {
    void stopService();
    void setEventCallback(IVNowCoreCallback callback);
    void dispatchApi(String strCmd);
    void setRemoteVidSurface(in Surface remoteVideoSurface);
    void openLocalVideo(in Surface previewSurface, String strParam);
    void closeLocalVideo();
    void echoDelaySet(String strEchoDelayMs);
}
