/*
 * Stand-in for libstoken, the RSA SecurID soft-token library that ics-openconnect uses
 * (loaded by com.fendetor.client.MyVPNApplication: System.loadLibrary("stoken")).
 * The app's code calls none of its JNI functions. This library only has to load.
 */
