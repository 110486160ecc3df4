/*
 * Brings up a local tunnel, either SSH local port forwarding through JSch or a stunnel client, and
 * once it is up asks MainActivity to start a VPN of the requested kind. onStartCommand reads the
 * "which_vpn" and "type" extras and calls startTunnel. startTunnel runs the matching AsyncTask and
 * arms a 15-second CountDownTimer. The task decrypts the tunnel config stored under "data_tunnel",
 * connects, and through onPostExecute hands the result to onSshConnected or onStunnelConnected,
 * which set connected and start the VPN. If the timer ends while connected is still false, it
 * cancels the task and calls stopTunnel to tear everything down. The fields connected, session,
 * stunnel, localPort and timeoutTimer are shared by the tasks, the timer callbacks and stopTunnel.
 */
package com.xd.vpn;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import stunnel.AuthMethod;
import stunnel.BasicAuth;
import stunnel.StunnelBuilder;
import stunnel.StunnelBuilder.StunnelOptions;

import util.CryptoUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import link.infra.sslsockspro.service.StunnelService;

import openvpn.security.traffic.Secrets;

import org.json.JSONException;
import org.json.JSONObject;

public class XD_TUNNEL extends Service {

     /**
      * Holds the most recent SSH task, so the timer, the retry loop and stopTunnel can check or
      * cancel it.
      */
     SshConnectTask sshTask;
    private JSch jsch;
    private Session session;
    /**
     * Defaults to 8585 and is overwritten by the config's "local_port" before each connect.
     * stopTunnel uses it to remove the same forward.
     */
    private int localPort = 8585;


     StunnelConnectTask stunnelTask;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Only the connect callbacks and the rayvpn shortcut set this to true. The timeout and
     * onStunnelConnected read it to decide whether to tear down.
     */
    private boolean connected = false;
    private StunnelService stunnel;
    /**
     * Assigned in onCreate, so it stays null until the service has been created.
     */
    private static XD_TUNNEL instance;
    /**
     * Replaced by the "which_vpn" extra and passed to startVpnOfType once the tunnel is up.
     */
    private String vpnName = "openvpn";
    CountDownTimer timeoutTimer;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    /**
     * Only "xd_sh" and "xd_tunnel" do anything. Each branch clears connected, cancels any earlier
     * timer, starts the task, and then starts a new timer of 15000 ms that ticks every 1000 ms.
     */
    public void startTunnel(String type){
        if (type.equals("xd_sh")){
            sshTask = new SshConnectTask(this);
            connected = false;
            if(timeoutTimer!=null){
                timeoutTimer.cancel();
            }
             sshTask.execute();
            timeoutTimer  = new CountDownTimer(15000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->", sshTask.getStatus() + " | " + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Log.e("---->",sshTask.getStatus()+":::");
                    if(!connected){
                        Log.e("---->","ERROR TUNNEL");
                         sshTask.cancel(true);
                         stopTunnel();
                        try {
                            MainActivity.getInstance().showToast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e){

                        }
                    }
                }
            };
            timeoutTimer.start();
        }else if (type.equals("xd_tunnel")){
            stunnelTask = new StunnelConnectTask(this);
            connected = false;
            if(timeoutTimer!=null){
                timeoutTimer.cancel();
            }
            stunnelTask.execute();
            timeoutTimer  = new CountDownTimer(15000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->", stunnelTask.getStatus() + " | " + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Log.e("---->",stunnelTask.getStatus()+":::");
                    if(!connected){
                        Log.e("---->","ERROR TUNNEL");
                        stunnelTask.cancel(true);
                        stopTunnel();
                        try {
                            MainActivity.getInstance().showToast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e){

                        }
                    }
                }
            };
            timeoutTimer.start();
        }
    }

    /**
     * A null session means no attempt connected or the config was missing. connected then stays
     * false and the timer reports the error. Storing the session lets stopTunnel disconnect it
     * later.
     */
    private void onSshConnected(Session session) {
        if (session == null) {
            return;
        }
        connected = true;
        this.session = session;
        MainActivity.getInstance().startVpnOfType(vpnName);
    }
    /**
     * On null, the VPN is stopped only when nothing is connected. The rayvpn shortcut sets
     * connected before it returns null, so on that path the VPN it started keeps running.
     */
    private void onStunnelConnected(StunnelService stunnel) {
        if (stunnel == null) {
            if (!connected) {
                resetConnection();
            }
            return;
        }
        connected = true;
        this.stunnel = stunnel;
        MainActivity.getInstance().startVpnOfType(vpnName);
    }
    /**
     * Cancelling the timer here stops a later timeout from firing again after this reset.
     */
    private void resetConnection() {
        MainActivity.getInstance().stopVpn();
        connected = false;
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
        }
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. Cancelling a task that was
     * never created throws and is swallowed. The order is: close stunnel, cancel both tasks, stop
     * the VPN, cancel the timer, then unbind the SSH forward.
     */
    public void stopTunnel() {

        if (stunnel != null) {
            try {
                stunnel.close();
            } catch (IOException ignored) {}
            stunnel = null;
        }
        try {
            sshTask.cancel(true);
        }catch (Exception e){}
        try {
            stunnelTask.cancel(true);
        }catch (Exception e){}

        try {
            MainActivity.getInstance().stopVpn();
        }catch (Exception e){

        }

        try{
            if(timeoutTimer!=null){
                timeoutTimer.cancel();
            }
        }catch (Exception e){

        }
        try {
            System.out.println("CLOSE SSH RUNNED");
            // The session is disconnected only when it still has a local forward registered.
            if (session != null && session.getPortForwardingL().length > 0) {
                System.out.println("SESSION IS UNBIND ADDRESS");
                session.delPortForwardingL("127.0.0.1", localPort);
                session.disconnect();
            }
        } catch (JSchException e) {
            e.printStackTrace();
        }
        jsch = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound. Other code reaches it through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         stopTunnel();
         stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system delivers when it recreates a sticky service, tears down
        // and stops the service instead of opening a tunnel.
        if(intent==null){
             stopTunnel();
             stopSelf();
            return START_STICKY;
        }

        try {
            // A missing extra keeps "openvpn". An exception here is swallowed and leaves vpnName
            // as it was.
            vpnName = intent.getExtras().getString(
                    "which_vpn","openvpn");
        }catch (Exception e){

        }
        // Falls back to the SSH tunnel when no "type" extra is given.
        startTunnel(intent.getExtras().getString(
                "type","xd_sh"));
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

   @SuppressLint("StaticFieldLeak")
private class SshConnectTask extends AsyncTask<JSONObject, Integer, Session> {

    private final WeakReference<Context> contextRef;

    public SshConnectTask(XD_TUNNEL tunnel) {
        contextRef = new WeakReference<>(tunnel);
    }

    @Override
    protected Session doInBackground(JSONObject... jsonObjects) {
        // Reads "pref" on the worker thread and stores it in the outer fields.
        prefs = XD_TUNNEL.this.getSharedPreferences("pref", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        try {
            Secrets secrets = new Secrets();
            // The stored "data_tunnel" string is decrypted with two dot-joined strings built from
            // Secrets lookups. MainActivity.decryptConfig then turns the result into the JSON text
            // that is parsed below.
            String dataTunnel = CryptoUtil.decrypt(
                    secrets.get4c0a51c7cda8932593d21e274efd1dff(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                            secrets.get0cd0ec5955f325c7587f7bda4554bcd6(
                                    CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                            secrets.get16498eb79686a2dc2c552b15c2c1f7a0(
                                    CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                    prefs.getString("data_tunnel", ""),
                    secrets.get5c61c34891ec5879f6d658a16cf14e99(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                            secrets.get92a03cf1fe62000e7ec664610003135c(
                                    CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                            secrets.getfe85113606297a309881305f512359e7(
                                    CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
            );

             JSONObject jsonObj = new JSONObject(MainActivity.getInstance().decryptConfig(dataTunnel));
            // A config without an "xd_sh" object throws JSONException, which the outer catch turns
            // into an app restart.
            JSONObject jsonxd_sh= jsonObj.getJSONObject("xd_sh");

            // Without a host the app is restarted and null is returned, so onSshConnected does
            // nothing.
            if (!jsonxd_sh.has("host")){
                MainActivity.getInstance().restartApp();
                return null;
            }
            // host, port, username and password are each stored encrypted in the config and are
            // decrypted separately. The port text is parsed to an int.
            final String host = CryptoUtil.decrypt(
                    secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                    jsonxd_sh.getString("host"),
                    secrets.get1301dd74e5b05526b70ee43ae42cb5c4(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
            );
            final int port = Integer.parseInt( CryptoUtil.decrypt(
                    secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                    jsonxd_sh.getString("port"),
                    secrets.get1301dd74e5b05526b70ee43ae42cb5c4(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
            ));
            final String username = CryptoUtil.decrypt(
                    secrets.get92c9187569ad88ccba48952e1a84ea2d(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                    jsonxd_sh.getString("username"),
                    secrets.get62f4d31a85c0ec81587a1eaebe8c9d9a(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
            );
            final String password = CryptoUtil.decrypt(
                    secrets.getcbed11059715f93431f4ab34e847ffb6(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                    jsonxd_sh.getString("password"),
                    secrets.getd481ead82db228fcdb4ce10ae8910fbc(
                            CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
            );
            // Stored in the field before connecting, so the cleanup in later retries and in
            // stopTunnel targets the same local port.
            localPort = jsonxd_sh.getInt("local_port");

            // remote_host and remote_port give the far end that the local port forwards to through
            // the SSH server.
            final String remoteHost = jsonxd_sh.getJSONObject("extra_data").getString("remote_host");
            final int remotePort = jsonxd_sh.getJSONObject("extra_data").getInt("remote_port");

            // Makes up to 5 attempts and stops early once the current task is cancelled. With a 10
            // s timeout per attempt, five attempts could take 50 s, but the 15 s timer cancels the
            // task first and the loop ends at its next check.
            for (int i = 0; i < 5 && sshTask != null && !sshTask.isCancelled(); i++) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                jsch = new JSch();
                try {
                    // A session left over from a previous attempt or connection is unbound and
                    // disconnected first, so localPort is free to bind again.
                    if (session != null && session.getPortForwardingL().length > 0) {
                        session.delPortForwardingL("127.0.0.1", localPort);
                        session.disconnect();
                        session = null;
                    }
                    session = jsch.getSession(username, host, port);
                    session.setPassword(password);
                    session.setConfig("StrictHostKeyChecking", "no");
                    session.setTimeout(10000);
                    session.setPortForwardingL("127.0.0.1", localPort, remoteHost, remotePort);
                    session.connect();
                    // The first successful connect ends the loop. The session reaches
                    // onSshConnected through onPostExecute.
                    return session;
                } catch (JSchException e) {
                    // After a failed attempt its forward is removed, so the next iteration can
                    // rebind the same local port.
                    if (session != null) {
                        try {
                            Log.e("SSH", "SESIOOOOOOOOOOOOOON CLOSEEEEEEEEED IN CATCHHHHHHHHHH");
                            if (session.getPortForwardingL().length > 0) {
                                session.delPortForwardingL("127.0.0.1", localPort);
                                session.disconnect();
                            }
                        } catch (JSchException jschException) {
                            jschException.printStackTrace();
                        }
                    }
                    Log.e("SSH", "CATCHED FROM SSH MANAGER(connectToSSH Method) " + e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed or incomplete config restarts the app, and the task then returns null.
            MainActivity.getInstance().restartApp();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Session session) {
        // Runs on the main thread only when the task was not cancelled; otherwise an onCancelled
        // overload runs instead.
        onSshConnected(session);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        connected = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    @Override
    protected void onCancelled(Session session) {
        super.onCancelled(session);
        connected = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }
}

    @SuppressLint("StaticFieldLeak")
    private class StunnelConnectTask extends AsyncTask<JSONObject, Integer, StunnelService> {

        private final WeakReference<Context> contextRef;

        public StunnelConnectTask(XD_TUNNEL tunnel) {
            contextRef = new WeakReference<>(tunnel);
        }

       @Override
protected StunnelService doInBackground(JSONObject... jsonObjects) {
    // The weak reference returns null once the service has been garbage-collected. The context is
    // passed to StunnelBuilder.
    Context context = contextRef.get();
    prefs = XD_TUNNEL.this.getSharedPreferences("pref", MODE_PRIVATE);
    prefsEditor = prefs.edit();

    try {
        Secrets secrets = new Secrets();
        String dataTunnel = CryptoUtil.decrypt(
                secrets.get4c0a51c7cda8932593d21e274efd1dff(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                        secrets.get0cd0ec5955f325c7587f7bda4554bcd6(
                                CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                        secrets.get16498eb79686a2dc2c552b15c2c1f7a0(
                                CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                prefs.getString("data_tunnel", ""),
                secrets.get5c61c34891ec5879f6d658a16cf14e99(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                        secrets.get92a03cf1fe62000e7ec664610003135c(
                                CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")) + "." +
                        secrets.getfe85113606297a309881305f512359e7(
                                CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
        );
        // For rayvpn with no "xd_ray" section, no tunnel is built. The VPN is started directly and
        // connected is set, so the null result does not trigger resetConnection.
        if (vpnName.equals("rayvpn") &&
                !new JSONObject(MainActivity.getInstance().decryptConfig(dataTunnel)).has("xd_ray")) {
            Log.e("==========>", "USE RAY");
            connected = true;
            MainActivity.getInstance().startVpnOfType(vpnName);
            return null;
        }

        JSONObject jsonxd_tunnel;
        String logMessage;
        // rayvpn with an "xd_ray" section uses that section's settings. Every other case reads
        // "xd_tunnel".
        if (vpnName.equals("rayvpn") &&
                new JSONObject(MainActivity.getInstance().decryptConfig(dataTunnel)).has("xd_ray")) {
            jsonxd_tunnel = new JSONObject(MainActivity.getInstance().decryptConfig(dataTunnel)).getJSONObject("xd_ray");
            Log.e("==========>", "USE RAY OVER XD_TUNNEL");
            // Only the field names are logged; the values hold credentials
            logMessage = String.valueOf(jsonxd_tunnel.names());
        } else {
            jsonxd_tunnel = new JSONObject(MainActivity.getInstance().decryptConfig(dataTunnel)).getJSONObject("xd_tunnel");
            logMessage = "USE OPEN OVER XD_TUNNEL";
        }

        Log.e("==========>", logMessage);

        // Without a host the app is restarted, and returning null lets onStunnelConnected stop the
        // VPN.
        if (!jsonxd_tunnel.has("host")) {
            MainActivity.getInstance().restartApp();
            return null;
        }

        final String host = CryptoUtil.decrypt(
                secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                jsonxd_tunnel.getString("host"),
                secrets.get1301dd74e5b05526b70ee43ae42cb5c4(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
        );
        final int port = Integer.parseInt(CryptoUtil.decrypt(
                secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                jsonxd_tunnel.getString("port"),
                secrets.get1301dd74e5b05526b70ee43ae42cb5c4(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
        ));
        final String username = CryptoUtil.decrypt(
                secrets.get92c9187569ad88ccba48952e1a84ea2d(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                jsonxd_tunnel.getString("username"),
                secrets.get62f4d31a85c0ec81587a1eaebe8c9d9a(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
        );
        final String password = CryptoUtil.decrypt(
                secrets.getcbed11059715f93431f4ab34e847ffb6(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8=")),
                jsonxd_tunnel.getString("password"),
                secrets.getd481ead82db228fcdb4ce10ae8910fbc(
                        CryptoUtil.decode("5SawLFEe7cZsi5e8YusHcb6w08hKKVAqdFqpTffqXX8="))
        );
        // Taken from this section and kept in the field, like the SSH path does.
        localPort = jsonxd_tunnel.getInt("local_port");

        // Auth is skipped only when both fields are the literal text "null". For example, username
        // "null" with password "x" still takes the PSK branch with BasicAuth.
        StunnelOptions options = (username.equals("null") && password.equals("null"))
                ? new StunnelBuilder(context).newOptions().setClientMode(true).setLocalPort(localPort).setRemote(host, port)
                : new StunnelBuilder(context).newOptions().setClientMode(true).setLocalPort(localPort).setRemote(host, port)
                .setAuthMethod(AuthMethod.PSK).setAuth(new BasicAuth(username, password));

        // Copies each "extra_data" entry into the stunnel options as a raw key and value. Entries
        // whose value cannot be read as a string are skipped.
        Iterator<String> keys = jsonxd_tunnel.getJSONObject("extra_data").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = jsonxd_tunnel.getJSONObject("extra_data").getString(key);
                options.addOption(key, value);
            } catch (JSONException e) {
            }
        }

        // Builds and starts the client. Any exception in this method returns null, which
        // onStunnelConnected treats as a failure.
        return options.build().start();
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
}

        @Override
        protected void onPostExecute(StunnelService stunnel) {
            // Hands the result to onStunnelConnected, which starts the VPN on success or stops it
            // on failure.
            onStunnelConnected(stunnel);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            connected = false;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }

        @Override
        protected void onCancelled(StunnelService stunnelService) {
            super.onCancelled(stunnelService);
            connected = false;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
    }
}
