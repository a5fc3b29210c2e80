/*
 * Static wrappers around Android APIs that build notification builders and channels, set a
 * builder's channel id or a channel's description, start foreground services and register
 * broadcast receivers. Builders and channels are paired by id: "1234" for the channel with no
 * importance and "123" for the low-importance one, so a builder only shows notifications once its
 * matching channel is registered with NotificationManager. Every receiver registration passes
 * RECEIVER_EXPORTED, letting broadcasts from other apps reach that receiver.
 */
package app.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.KeepAlive;
import app.openconnect.core.OpenVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import restrictions.RestrictionsReceiver;

import app.net.OpenVpnReceiver;

import de.blinkt.openvpn.core.DeviceStateReceiver;

import state.StateReceiver;

public abstract class NotificationHelper {

    public static Notification.Builder createForegroundBuilder(Context context) {
        return new Notification.Builder(context, "1234");
    }
    public static NotificationChannel createForegroundChannel() {
        // IMPORTANCE_NONE means notifications on this channel are not shown to the user.
        return new NotificationChannel("1234", "Foreground Service Channel", NotificationManager.IMPORTANCE_NONE);
    }
    public static void registerActivityReceiver(Activity activity, StateReceiver stateReceiver, IntentFilter filter) {
        activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    public static void applyUserRequestChannel(Notification.Builder builder) {
        // Notifications from this builder appear only if a channel with this id has been created
        // elsewhere.
        builder.setChannelId("openvpn_userreq");
    }
    public static void applyChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Notification channel for VPN service");
    }
    public static void startServiceInForeground(Context context, Intent intent) {
        // The service started this way must call startForeground shortly after starting, or the
        // system stops it.
        context.startForegroundService(intent);
    }
    public static void registerContextReceiver(Context context, RestrictionsReceiver restrictionsReceiver, IntentFilter filter) {
        context.registerReceiver(restrictionsReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    public static void startGrantForegroundService(GrantPermissionsActivity grantPermissionsActivity, Intent intent) {
        // Same requirement as startServiceInForeground, issued from the permission activity
        // instead of a generic Context.
        grantPermissionsActivity.startForegroundService(intent);
    }
    public static void registerKeepAliveReceiver(OpenVpnService openVpnService, KeepAlive keepAlive, IntentFilter filter) {
        openVpnService.registerReceiver(keepAlive, filter, Context.RECEIVER_EXPORTED);
    }
    public static void registerVpnReceiver(OpenVpnService openVpnService, OpenVpnReceiver openVpnReceiver, IntentFilter filter) {
        openVpnService.registerReceiver(openVpnReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    public static void registerOpenVpnReceiver(OpenVPNService openVPNService, DeviceStateReceiver vpnReceiver, IntentFilter filter) {
        openVPNService.registerReceiver(vpnReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    public static Notification.Builder createLegacyForegroundBuilder(Context context) {
        return new Notification.Builder(context, "123");
    }
    public static NotificationChannel createLegacyForegroundChannel() {
        // IMPORTANCE_LOW shows the notification without sound, unlike the "1234" channel, which is
        // hidden.
        return new NotificationChannel("123", "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW);
    }
}
