package com.fendetor.Services

import network.NetworkWatcher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fendetor.Activities.MainActivity
import com.fendetor.Application
import com.fendetor.client.R

import java.io.IOException

class BlackholeService : VpnService() {

    private var vpn: ParcelFileDescriptor? = null
    private var ChannelID: String = ""

    private fun showNotification() {
        val mainIntent = Intent(applicationContext, MainActivity::class.java)
        mainIntent.action = Intent.ACTION_MAIN
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingPurge = PendingIntent.getActivity(
            applicationContext, 0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopintent = Intent(applicationContext, BlackholeService::class.java)
        stopintent.putExtra(EXTRA_COMMAND, ServiceCommand.stop)

        val pendingIntent = PendingIntent.getService(
            this, 0, stopintent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, ChannelID)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText("Kill Switch has been activated")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setWhen(System.currentTimeMillis())
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.addAction(R.drawable.ic_close_white_24dp, "Stop Kill Switch", pendingIntent)
        builder.setContentIntent(pendingPurge)
        startForeground(NOTIFICATION_ID, builder.build())
    }

    // Watches for VPN networks that are not covered by the NOT_VPN capability.
    private fun startWatcher() {
        Log.d(
            BlackholeService::class.java.toString(),
            "Starting Watcher on Process "
        )
        val connectivityManager =
            Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request: NetworkRequest? = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
        connectivityManager.registerNetworkCallback(request!!, NetworkWatcher.networkCallback)
    }

    private fun vpnStop(vpn: ParcelFileDescriptor) {
        Log.i(TAG, "Stopping")
        try {
            vpn.close()
        } catch (ex: IOException) {
            Log.e(
                TAG, """
     $ex
     ${Log.getStackTraceString(ex)}
     """.trimIndent()
            )
        }


    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cmd = if (intent == null) ServiceCommand.start
        else intent.getSerializableExtra(EXTRA_COMMAND) as ServiceCommand
        when (cmd) {
            ServiceCommand.start -> if (vpn == null) {
                vpn = vpnStart()
                // No tunnel, no kill switch: the notification that claims one goes with the service.
                if (vpn == null) stopVPN()
            }
            ServiceCommand.stop -> {
                stopVPN()
            }
            ServiceCommand.watch -> startWatcher()
            ServiceCommand.stopwatch -> {
                try {
                    val connectivityManager =
                        Application.getContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager.unregisterNetworkCallback(NetworkWatcher.networkCallback)
                } catch (e: Exception) {
                }
            }
        }
        return START_STICKY
    }

    fun stopVPN() {
        Log.d("BlackholeService", "Stopping VPN")
        try {
            val connectivityManager =
                Application.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(NetworkWatcher.networkCallback)
        } catch (e: Exception) {
        }
        vpn?.let { vpnStop(it) }
        vpn = null
        stopForeground(true)
        stopSelf()

    }

    private fun createNotificationChannel(): String {
        val chan = NotificationChannel(
            "com.fendetor.client",
            "Kill Switch",
            NotificationManager.IMPORTANCE_HIGH
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return "com.fendetor.client"
    }

    private fun vpnStart(): ParcelFileDescriptor? {
        showNotification()
        val builder = Builder()
        builder.setSession("ExampleVPN Kill Switch")
        builder.addAddress("10.1.10.1", 32)
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("0:0:0:0:0:0:0:0", 0)

        try {
            builder.addDisallowedApplication(packageName)
        } catch (ignored: Exception) {

        }
        return try {
            builder.establish()
        } catch (e: Throwable) {
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Create")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            ChannelID = createNotificationChannel()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "Destroy")
        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "Revoke")
        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        super.onRevoke()
    }

    enum class ServiceCommand { start, stop, watch, stopwatch }

    companion object {
        private const val TAG = "NetGuard.Service"
        const val EXTRA_COMMAND = "Command"

        private const val NOTIFICATION_ID = 1048577
        private const val ACTION = "ServiceToKillSwitch"
        private const val STOP_KILLSWITCH = "STOP_KILLSWITCH"
    }
}
