/*
 * Stand-in for libopenconnect, the OpenConnect client library that ics-openconnect uses
 * (loaded by com.fendetor.client.MyVPNApplication: System.loadLibrary("openconnect")).
 * The app's code calls none of its JNI functions: the OpenConnect engine is replaced by the Java
 * stand-in stubs/java/app/openconnect/core/OpenVpnService.java. This library only has to load.
 */
