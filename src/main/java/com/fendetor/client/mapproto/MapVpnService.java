/*
 * Runs a VPN as an Android foreground service whose connection work is done by native methods from
 * the "myssl2" library. A START_SERVICE intent stores the server and fingerprint list, tears down
 * any earlier session, starts a keep-alive timer and a worker thread that calls runVpnConnection
 * repeatedly, then posts the foreground notification. Each attempt picks a user-agent number,
 * opens a TLS connection natively, takes a cookie from the reply, fetches a text config, and
 * builds the tunnel from its address, netmask, MTU and DNS lines before handing the descriptor to
 * native code. stopAllProcess is the shared teardown; it sets stopped, which ends the retry loop.
 */
package com.fendetor.client.mapproto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Keep;

import agent.AgentTypes;

import com.fendetor.client.ActivityRegistry;
import com.fendetor.client.AppConfig;
import com.fendetor.client.MainActivity;
import com.fendetor.client.R;
import com.fendetor.client.Utils;

import compat.VpnCompat;

import config.ConfigParams;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.Subnet;

import app.notification.NotificationHelper;

import service.KeepAliveTimer;
import service.ServiceBinder;

public class MapVpnService extends VpnService {
    public static final int DEFAULT_VALUE = 0;
    static {
        // The native methods below can only be called once this library is loaded, so it loads
        // when the class initializes, before any instance exists.
        System.loadLibrary("myssl2");
    }

    public Thread vpnThread;
    public ParcelFileDescriptor vpnInterface;
    public String serverAddress;
    /**
     * Default port, replaced in runVpnConnection when the address carries a ":port" suffix.
     */
    public int port = 443;
    public final ServiceBinder binder = new ServiceBinder(this);
    public long startTime = 0;
    /**
     * stopped ends the worker loop and silences broadcastConnected; connected becomes true only
     * after a tunnel is established.
     */
    public boolean stopped=false;
    public boolean connected=false;

    /**
     * Comma-separated agent names from the start intent, or "random"; requestConfig picks one per
     * attempt.
     */
    public String fingerprint;

    /**
     * One keep-alive timer per START_SERVICE; it is cancelled before a new one starts and in
     * stopAllProcess.
     */
    public CountDownTimer timer;

    public MapVpnService() {
        new Handler();
    }

    public native String createSSLSocket(long ctx, String host, int port, String enableTraffic, String transform);
    public native void startVpnDataHandling();
    public native int getSocketFd();
    public native String getConfigFromServer(String host,int port,String cookie);

    /**
     * Takes the 0..3 agent number chosen in requestConfig and returns 0 when no context was made,
     * which makes requestConfig give up the attempt.
     */
    public synchronized native long initSSLContext(int userAgent); //userAgent =>number than agent name
    public native void useVPNFileDescriptor(int vpnFd);
    public native void initiateLogging();
    public native void stopVPN();

    @SuppressLint("UnspecifiedImmutableFlag")
    @Keep
    private PendingIntent getMainActivityIntent() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MarshVPN_service", "bind: ok");
        return binder;
    }
    /**
     * Only the exact text "disconnected" triggers teardown; any other value is just logged.
     */
    public void onLog(String val){
        Log.d("sslutils_onlog", "onLog: "+val);
        if(val.equals("disconnected")){
            stopAllProcess();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        Log.d("MarshVPN_service", "onDestroy: calling");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("MarshVPN_service", "onUnbind: ok");
        return super.onUnbind(intent);
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when it withdraws the VPN, so the same teardown as
        // STOP_SERVICE keeps the fields consistent.
        stopAllProcess();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a start intent; no server
        // is known, so the service marks itself stopped and ends.
        if(intent == null){
            Log.e("MarshVPN_service", "MapVPNService started with null intent");
            stopped=true;
            connected=false;
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("STOP_SERVICE".equals(intent.getAction())) {
            stopAllProcess();
            return START_NOT_STICKY;
        } else if ("START_SERVICE".equals(intent.getAction())) {
            stopped=false;
            connected =false;
            serverAddress = intent.getStringExtra("address");
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            fingerprint=intent.getStringExtra("fingerprint");


            // Native state, the earlier worker and the old timer are torn down before this request
            // builds its own.
            stopVPN();

            if(vpnThread!=null){
                vpnThread.interrupt();
                vpnThread=null;
            }
            try{
                if(timer!=null){
                    timer.cancel();
                    timer=null;
                }
            }catch (Exception ignore){}
            timer=new KeepAliveTimer(this,this).start();

            vpnThread = new Thread(() -> {
                // The check i-- > DEFAULT_VALUE runs after each attempt, so starting at 20 the
                // body runs at most 21 times (20 true checks plus the first pass); a stop or an
                // interrupted sleep ends it sooner.
                int i =20;
                Random rand = new Random();

                do{
                    runVpnConnection();
                    try {
                        // Random pause of 1200 to 4199 ms between attempts, since nextInt(3000)
                        // yields 0..2999.
                        Thread.sleep(1200 + rand.nextInt(3000));
                    } catch (InterruptedException e) {
                        Log.d("MarshVPN_service", "onStartCommand: worker thread die: "+e);
                        break;
                    }
                }while (!stopped &&  i--> DEFAULT_VALUE);
            }, "VPNThread");
            vpnThread.start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = NotificationHelper.createForegroundChannel();
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // getLaunchIntentForPackage can return null, so the flags are set only when an intent
            // exists.
            Intent intentNotifMain=getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            if(intentNotifMain!=null) {
                intentNotifMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            PendingIntent pendingIntent= PendingIntent.getActivity(this, 0, intentNotifMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder notificationBuilder=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = NotificationHelper.createForegroundBuilder(this);
            }else{
                notificationBuilder = new Notification.Builder(this);
            }
            notificationBuilder.setContentText(getString(R.string.vpn_notif_connected))
                    .setSmallIcon(R.drawable.baseline_key_24)
                    .setContentIntent(pendingIntent).setOngoing(true);

            // From API 29 the foreground start goes through VpnCompat; older versions use
            // startForeground with the fixed id 1234.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnCompat.startForeground(this,notificationBuilder.build());
            }else {
                startForeground(1234,notificationBuilder.build());
            }

            startTime=Utils.currentTimeSeconds();
            // START_REDELIVER_INTENT makes the system resend this intent if the process is killed,
            // restarting the session with the same extras.
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    public void runVpnConnection() {
        try {
            Log.d("MarshVPN_service", "runVpnConnection: "+serverAddress);
            // "host:8443" becomes serverAddress "host" and port 8443; because serverAddress is
            // overwritten, later attempts find no colon and keep that port. A non-numeric port
            // throws and is caught below.
            if(serverAddress.contains(":")){
                String[] tmp=serverAddress.split(":");
                serverAddress=tmp[0];
                port=Integer.valueOf(tmp[1]);
            }
            String host=serverAddress;
            String config=requestConfig(port,host);

            // An empty config means requestConfig failed; this attempt ends quietly and the loop
            // retries.
            if(!config.isEmpty()) {
                // At least two MA-DNS lines are needed: get(0) and get(1) throw otherwise, which
                // reaches the catch and stops the whole session.
                ArrayList<String> dnsServers = parseDnsServers(config);


                ConfigParams client = new ConfigParams(this, config);
                Subnet subnet = new Subnet(client.address, client.netmask, 0);
                Log.d("MarshVPN_service", "ip/netmask: " + subnet.address + ":" + subnet.prefixLength);
                Log.d("MarshVPN_service", "dns: " + dnsServers.get(0) + "/" + dnsServers.get(1));
                // -1 means native code holds no socket, so no tunnel is built. protect keeps that
                // socket's traffic out of the tunnel, so it cannot loop back into itself.
                int socketFd=getSocketFd();
                if(socketFd!=-1) {
                    Log.d("MarshVPN_service", "runVpnConnection: sockfd: "+socketFd);
                    protect(socketFd);

                    VpnService.Builder builder = new VpnService.Builder();
                    builder.setSession("MAPService");
                    builder.setConfigureIntent(getMainActivityIntent());
                    builder.addAddress(subnet.address, subnet.prefixLength);
                    // The default route sends all IPv4 traffic into the tunnel.
                    builder.addRoute("0.0.0.0", 0);
                    builder.addDnsServer(dnsServers.get(0));
                    builder.addDnsServer(dnsServers.get(1));
                    if (AppConfig.getInstance(this).isConfigPerApp()) {
                        // An unknown package name is skipped; the names after it are still excluded.
                        for (String appName : AppConfig.getInstance(this).getDisallowedApps()) {
                            try {
                                builder.addDisallowedApplication(appName);
                            } catch (PackageManager.NameNotFoundException ignore) {
                            }
                        }
                    }
                    // The MTU arrives as text; a non-numeric value throws and ends the session.
                    builder.setMtu(Integer.valueOf(client.mtu));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        VpnCompat.configure(builder);
                    }
                    // The new interface is established before the old one closes, and native code
                    // is then given the new descriptor. establish returns null without VPN
                    // permission; getFd then throws into the catch.
                    ParcelFileDescriptor previous = vpnInterface;
                    vpnInterface = builder.establish();
                    if (previous != null) previous.close();
                    useVPNFileDescriptor(vpnInterface.getFd());
                    startVpnDataHandling();
                    broadcastConnected();
                    connected=true;
                }
            }
        } catch (Exception e) {
            // Any failure in an attempt ends the whole session and sets stopped, so the worker
            // loop exits after its sleep.
            ActivityRegistry.getInstance().broadcastLog(getString(R.string.error_cant_connect));
            Log.d("MarshVPN_service", "IOException: " + e);
            stopAllProcess();
        }
    }
    /**
     * Collects, in config order, every dotted quad that follows "MA-DNS: "; two such lines give a
     * two-item list and none gives an empty list. Octet ranges are not checked.
     */
    public static ArrayList<String> parseDnsServers(String config) {
        ArrayList<String> dnsServers = new ArrayList<>();
        Pattern pattern = Pattern.compile("MA-DNS: (\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(config);

        while (matcher.find()) {
            String dnsServer = matcher.group(1);
            dnsServers.add(dnsServer);
        }
        return dnsServers;
    }

    public String requestConfig(int port, String host) {
        initiateLogging();
        String userAgent = fingerprint;
        Log.d("MarshVPN_service", "getRandomUserAgent: "+userAgent);
        // "chrome_desktop,safari" picks one of the two at random. An empty fingerprint splits to
        // [""], which is not "random", so it falls through to agent 3. A null fingerprint throws
        // and is caught in runVpnConnection.
        String [] splitted=userAgent.split(",");
        int agentType=0;
        if(splitted.length==0 || (splitted.length==1 &&  splitted[0].equals("random"))){
            Random rand=new Random();
            int[] agentTypes=AgentTypes.values(4);
            agentType=AgentTypes.ordinal(agentTypes[rand.nextInt(agentTypes.length)]);
        }else{
            String agent=splitted[new Random().nextInt(splitted.length)];
            if(agent.equals("chrome_desktop")){
                agentType=0;
            }else if(agent.equals("chrome_android")){
                agentType=1;
            }else if(agent.equals("safari")){
                agentType=2;
            }else{
                // "clavister" and any other name
                agentType=3;
            }
        }
        Log.d("MarshVPN_service", "getRandomUserAgent val: "+agentType);
        // The chosen agent is announced on the "marshvpn_broadcast" action before the TLS context
        // is built.
        Intent it=new Intent("marshvpn_broadcast");
        it.putExtra("type", "agent");
        if(agentType==0){
            it.putExtra("value", "AGENT_CHROME_DESKTOP");
        }else if(agentType==1){
            it.putExtra("value", "AGENT_CHROME_ANDROID");
        }else if(agentType==2){
            it.putExtra("value", "AGENT_SAFARI");
        }else if(agentType==3){
            it.putExtra("value", "AGENT_CLAVISTER");
        }
        sendBroadcast(it);
        long sslContext=initSSLContext(agentType);

        if(sslContext==0){
            Log.d("MarshVPN_service", "createSecureSocket2: empty 0");
            return "";
        }
        // A null or empty reply returns "", which runVpnConnection treats as a failed attempt.
        String res=createSSLSocket(sslContext,host,port,"marsh","test");
        if(res==null){
            Log.d("MarshVPN_service", "createSecureSocket2: empty 1");
            return "";
        }
        if(!res.isEmpty()){
            // "Set-Cookie: midc=abc; Path=/" gives "abc"; with no such header, null is passed on
            // as the cookie.
            Pattern pattern = Pattern.compile("Set-Cookie: midc=([^;]+)");
            Matcher matcher = pattern.matcher(res);
            String match=null;
            if(matcher.find()){
                match=matcher.group(1);
            }
            return getConfigFromServer(host,port,match);
        }
        Log.d("MarshVPN_service", "createSecureSocket2: empty 2");

        return "";
    }
    public void broadcastConnected(){
        // Once stopped is set, a late successful attempt does not report connected; startTime lets
        // receivers measure session length.
        if(stopped){
            return;
        }
        Intent it=new Intent("marshvpn_broadcast");
        it.putExtra("type", "connected");
        it.putExtra("startTime", startTime);
        sendBroadcast(it);
    }
    /**
     * Each step is guarded separately so one failure does not skip the rest. When called from the
     * worker's catch, interrupting vpnThread interrupts the caller itself, so its next sleep
     * throws at once and the loop breaks.
     */
    public void stopAllProcess(){
        Log.d("MarshVPN_service", "stopAllProcess: stop...");
        stopVPN();
        startTime=0;
        stopped=true;
        connected=false;
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (Exception ignore) {
            }
        }
        try{
            if(timer!=null){
                timer.cancel();
                timer=null;
            }
        }catch (Exception ignore){}

        try{
            stopVPN();//re call
            if(vpnThread!=null){
                vpnThread.interrupt();
                vpnThread=null;//set vpnthread to null
            }
        }catch (Exception ignore){}

        try{
            stopForeground(true);
        }catch (Exception ignore){}

        try{
            stopSelf();
        }catch (Exception e){
            Log.d("MarshVPN_service", "stopAllProcess: stop kon error: "+e);
        }

    }

}
