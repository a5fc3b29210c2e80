/*
 * Stand-in for libandroidbridge, strongSwan's bridge between its Android frontend and the charon
 * IKEv2 daemon (loaded by com.fendetor.client.MyVPNApplication: System.loadLibrary("androidbridge")).
 * The app's code calls none of its JNI functions: the daemon's part is played by the Java stand-ins
 * stubs/java/org/strongswan/android/logic/VpnStateService.java and CharonVpnService.java.
 * This library only has to load.
 */
