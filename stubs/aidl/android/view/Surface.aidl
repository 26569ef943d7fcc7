// Stand-in for the Android SDK's framework.aidl, which Debian does not ship: declares the
// framework's parcelable Surface so that aidl can compile IVNowCore.
package android.view;

parcelable Surface;
