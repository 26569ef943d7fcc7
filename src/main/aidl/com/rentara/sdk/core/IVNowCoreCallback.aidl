package com.rentara.sdk.core;

/**
 * Implemented by the client app to receive the service's events.
 */
interface IVNowCoreCallback {
    void eventCallback(String strEvent, String strMsg);
}
