/*
 * Runs the app's single screen: a splash phase posts an initialize command to a config host and
 * stores every returned setting in shared preferences, then a main screen whose button connects or
 * disconnects one of several tunnel types. A connect picks a random entry from the stored
 * server_list, optionally checks it with an HTTP or shell ping, writes the chosen configs into
 * preferences and starts either the tunnel service or the OpenVPN or v2ray engine through
 * onActivityResult. Interstitial, rewarded and native ads are woven into these steps, and
 * pendingAdAction, pendingHandlers and pendingAdType hold the one delayed step that an ad
 * impression may run early. The fields connectionState, lifecycleState, splashMode and
 * connectingFromSplash are read and written by the UI, by posted timers and by engine callbacks,
 * so the order of those writes decides which branch each later step takes.
 */
package com.xd.vpn;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jetradarmobile.snowfall.SnowfallView;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import okhttp3.OkHttpClient;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import base.VpnBaseActivity;
import it.versus.vpn.R;
import openvpn.security.traffic.Secrets;
import tracking.ActivityWatcher;
import tunnel.TunnelManager;
import util.AdHelper;
import util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivity extends VpnBaseActivity {
    /**
     * Set in onCreate and returned by getInstance, so static helpers such as notifyVpnConnected
     * and other callbacks reach the most recently created activity.
     */
    private static MainActivity instance;
    /**
     * Null means the current connect attempt has not been stamped yet; startTimeoutWatcher stamps
     * it on its first tick while connecting, and startVpnService and onVpnConnected reset it to
     * null.
     */
    public static Date connectStartTime;

    /**
     * Both callbacks report a boolean; initFairBidAds calls its AdsInitCallback with true once the
     * ads SDK finishes initializing, and StartupCallback carries the flag passed on to
     * startInitialization.
     */
    public interface AdsInitCallback {void onResult(boolean status);}
    public interface StartupCallback {void onResult(boolean status);}
    public LanguageHelper languageHelper;
    /**
     * When true, extra diagnostic toasts are shown at ad requests, connection checks and connect
     * timeouts; nothing in this class turns it on.
     */
    boolean debugMode = false;
    /**
     * Set true on ad impression or showed callbacks and back to false on dismissal or at the end
     * of handleAppExit; while true, finishSplash and handleAppExit leave the tunnel running
     * instead of tearing it down.
     */
    public boolean adShowing = false;
    /**
     * True from onCreate until onDestroy; the ad, reward and connected callbacks check it and
     * return early so they do not touch views of a destroyed activity.
     */
    public boolean activityActive = false;

    /**
     * Set just before a system permission or VPN consent screen is opened, so handleAppExit does
     * not treat the resulting pause as the user leaving the app.
     */
    private boolean permissionRequested = false;
    /**
     * Counts onResume calls for the life of the activity; once it reaches maxResumeCount, onResume
     * restarts the whole app.
     */
    private int resumeCount = 0;
    /**
     * Replaced in onResume by the max_count_run_onresume preference, with 8 as the fallback value.
     */
    private int maxResumeCount = 8;
    /**
     * Set true inside initFairBidAds before MobileAds initialization finishes, so a second caller
     * skips initialization even if the first one has not completed yet.
     */
    private boolean adsInitialized = false;

    private SnowfallView snowfallView;
    /**
     * Assigned 296 in onCreate and sent as the version parameter of every server command;
     * startUpdateFlow also compares the store's version code against it.
     */
    public static int versionCode;
    /**
     * Assigned a fixed package string in onCreate; the requests in this class send
     * getPackageName() instead.
     */
    public static String appPackage;

    /**
     * Each dialog field holds the latest dialog of its kind so later callbacks can update or
     * dismiss it; they stay null until the matching show method runs.
     */
    BottomSheetDialog notificationDialog;
    BottomSheetDialog rewardDialog;
    BottomSheetDialog connectionCheckDialog;
    BottomSheetDialog disconnectDialog;
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    private ImageView disconnectIcon;
    private ImageView connectIcon;
    private ImageView connectingIcon;

    private TextView pingDetailsText;
    private ProgressView splashProgress;
    /**
     * Receives the animated splash status texts written by showGettingServersStatus and its
     * follow-ups, and shows "Error" when finishSplash finds no server list.
     */
    private Typewriter statusTypewriter;

    /**
     * Registered in onCreate and unregistered in onDestroy; it only reacts to the v2ray
     * DISCONNECTED state by calling onVpnDisconnected on the UI thread.
     */
    private BroadcastReceiver statsReceiver;
    RequestQueue requestQueue;
    InterstitialAd splashInterstitial;
    InterstitialAd interstitialAd;
    /**
     * Holds the ip of the server last applied by applyConfigAndConnect; it is stored as real_ip
     * when the connection checker opens and sent in the err_ip report after a connect timeout.
     */
    String currentIp = "1.1.1.1";
    /**
     * The values written here are "connected", "connecting" and "disconnected", set by
     * setConnected, setConnecting and setDisconnected; the show*Ui methods translate this string
     * as the status text, and several steps branch on "connecting".
     */
    public String connectionState = "disconnect";
    /**
     * Set when the disconnect timer fires while the activity is paused; onResume sees it and runs
     * disconnectAndClose two seconds later.
     */
    private boolean disconnectPending = false;
    /**
     * "resume" or "pause", written by onResume, onPause and onDestroy; every ping and
     * connect-ready callback checks it and tears the connection down instead of connecting when
     * the app is not in front.
     */
    public String lifecycleState = "resume";
    /**
     * The pivot is at half the icon's own size on both axes, so the connecting icon spins about
     * its own centre.
     */
    private RotateAnimation spinAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Carries the fifteen-second background check posted by onPause; onResume clears it so a quick
     * return to the app cancels the check.
     */
    Handler resumeHandler = new Handler();
    /**
     * Read from the force_stop_other_vpn preference in onCreate; startPostAdFlow uses it to decide
     * whether to briefly start and stop this app's own v2ray engine when another VPN network is
     * up.
     */
    private boolean forceStopOtherVpn = false;

    /**
     * The three pending fields together describe one deferred step: the Runnable to run, the
     * Handlers that already hold it on a timer, and the ad type that armed it; every path that
     * flushes or finishes the step resets all three.
     */
    Runnable pendingAdAction = null;
    /**
     * One of "Full_Bc", "Full_Ac" or "Full_Dc" while a step is pending, else null; the flush
     * checks it is non-null but does not otherwise compare its value.
     */
    String pendingAdType = null;
    /**
     * Replaced by a fresh list rather than cleared whenever the pending step is flushed or
     * finished, so a Handler added later starts a new set.
     */
    List<Handler> pendingHandlers = new ArrayList<>();
    /**
     * Mirrors the VpnType preference; the values used here are "xd_sh", "xd_ray", "xd_tunnel" and
     * "openvpn", and startVpnService and fetchServerConfig branch on it.
     */
    private String vpnType = "xd_sh";
    /**
     * Set by startPostAdFlow before it starts and stops the v2ray engine with a fixed config;
     * while true, onVpnConnected and onVpnDisconnected return at once and ignore engine events.
     */
    boolean v2rayStarting = false;
    private ArrayList tempList = new ArrayList<>();
    /**
     * Set by startUpdateFlow when the store version is at least ten ahead of versionCode; a
     * cancelled update then re-checks for updates from onActivityResult.
     */
    private boolean canRetryUpdate = false;

    /**
     * Rewritten on each fetchServerConfig pass: 5 in splash mode and 10 otherwise; once
     * pingAttempts reaches it, the connect attempt ends with "Try Again".
     */
    private int maxPingAttempts = 10;
    private int pingAttempts = 0;
    /**
     * splashMode marks a connection made during the splash to show splash ads;
     * connectingFromSplash marks that this connection should not be torn down by stopVpn and that
     * the next connect click must first deal with it.
     */
    public boolean splashMode = false;
    public boolean connectingFromSplash = false;

    /**
     * Shows whichever interstitial the type names, after the activity and preference gates pass;
     * the type strings are "Full_Spl" for the splash ad, "Full_Dc" and "Full_Ac" for disconnect
     * and connect, and anything else, such as "All", shows interstitialAd.
     */
    private void showFullscreenAd(String type) {
        if (!activityActive) {
            Log.e("========>","returned");
            return;
        }

        // Connect and disconnect interstitials are each turned on by their own preference, both
        // defaulting to false, so without an initialize response these two types never show here.
        if (type.equals("Full_Dc") && !languageHelper.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>","don't allow");
            return;
        }
        if (type.equals("Full_Ac") && !languageHelper.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>","don't allow");
            return;
        }
        // showAdNow is posted a quarter second later and runs whether or not the show call below
        // succeeds.
        new Handler().postDelayed(() -> {
            showAdNow();
        }, 250);

        try {
            // A null ad object makes show throw; the empty catch absorbs that, so calling this
            // before an ad has loaded simply does nothing.
            if (!type.equals("Full_Spl")) {
                interstitialAd.show(MainActivity.this);
            } else {
                splashInterstitial.show(MainActivity.this);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Starts a new AdHelper with this activity; it is posted by showFullscreenAd alongside each
     * interstitial show.
     */
    private void showAdNow() {
        new AdHelper().start(this);
    }

    /**
     * splashHandler runs the chain of splash status texts; timeoutHandler ends the splash after
     * the wait time; initializeServer clears both before each attempt so retries do not stack old
     * timers.
     */
    Handler splashHandler = new Handler();
    Handler timeoutHandler = new Handler();

    /**
     * Hands the next config host from getDomain to initializeServer; when getDomain has used up
     * its retries it returns null and initializeServer stops at once.
     */
    private void startInitialization(boolean startTunnel) {
        Log.e("========>",startTunnel+":::");
        initializeServer(getDomain(false), startTunnel);
    }

    /**
     * hostIndex walks hostsV2ray and vpnHostIndex walks hostsVpn; each wraps from the last entry
     * back to 0, and startTimeoutWatcher resets hostIndex after a connect timeout.
     */
    int hostIndex = 0;
    private int vpnHostIndex = 0;
    /**
     * domainRetryCount counts every getDomain call from any caller, including ad-condition and
     * err_ip reports, and is never reset here; after six calls getDomain returns null.
     */
    private int maxDomainRetries = 6;
    private int domainRetryCount = 0;
    private final int retryDelayMs = 500;

    /**
     * The entries are ciphertext passed to CryptoUtil.decrypt in getDomain. The two arrays hold
     * the same two values in opposite order, so the VPN list starts on the other host. Here both
     * values name the local config server (stubs/configserver), encrypted under the Secrets stand-in.
     */
    private String[] hostsV2ray;
    private String[] hostsVpn;

    /**
     * noUpdate is passed on as the dialog's cancelable flag, so a forced update gives a dialog
     * that cannot be dismissed by back or outside touch; it returns early if the activity is
     * finishing.
     */
    private void showUpdateDialog(boolean noUpdate, String url) {
        if(isFinishing()){ return; }
        runOnUiThread(() -> showUpdateMiniDialog(noUpdate, url));
    }

    /**
     * Compares the installed version with lastVersion from the initialize response; for example
     * installed 290 and lastVersion 296 shows the dialog, cancelable unless force is true.
     */
    private void checkAppVersion(int lastVersion, Boolean force, String url) {
        try {
            // The installed version is read from the package manager, not from the static
            // versionCode field.
            if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < lastVersion) {
                showUpdateDialog(!force, url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup order matters: instance and languageHelper must exist before the stopVpn call and the
     * preference reads further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and the screen is kept on while
        // this activity is visible.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activityActive = true;
        // instance is set before anything that may call getInstance, including stopVpn a few steps
        // down.
        instance = this;

        languageHelper = new LanguageHelper(this);

        // Paired with the unregister call in onDestroy.
        ActivityWatcher.register(this);

        // Runs once per install: the flag is stored first, then the system language picks the
        // initial UI language.
        if(!languageHelper.prefs.getBoolean("first_open_language_setup", false)){
            languageHelper.prefsEditor.putBoolean("first_open_language_setup",true).apply();
            String sysLang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sysLang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                sysLang = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
            // Language codes "fa", "ir", "iran", "persian" or one of two fixed native-script names
            // select "fa"; every other value, including an empty code, selects "en".
            if(sysLang.toLowerCase(Locale.ROOT).equals("fa") || sysLang.toLowerCase(Locale.ROOT).equals("ir") || sysLang.toLowerCase(Locale.ROOT).equals("iran") || sysLang.toLowerCase(Locale.ROOT).equals("persian") || sysLang.equals("فارسی") || sysLang.equals("ایران")){
                languageHelper.prefsEditor.putString("lang","fa").apply();
            }else{
                languageHelper.prefsEditor.putString("lang","en").apply();
            }
        }

        // Read once here; a later initialize response updates the preference but not this field
        // until the next onCreate.
        forceStopOtherVpn = languageHelper.prefs.getBoolean("force_stop_other_vpn", false);

        // The v2ray controller is set up only on a fresh start, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            V2rayController.init(this, R.drawable.icon, getString(R.string.app_name));
        }

        // Tapping the title shows the stored real_ip as a toast, or "::" before the first
        // connection check stored one.
        findViewById(R.id.linearLayout_title).setOnClickListener(v -> showIpToast(v));

        // The extra is cast straight to the v2ray state enum; states other than DISCONNECTED are
        // ignored here, since connection is reported through onActivityResult and the state
        // listener instead.
        statsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(() -> {
                    switch ((V2rayConstants.CONNECTION_STATES) intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA")) {
                        case DISCONNECTED: {
                            MainActivity.getInstance().onVpnDisconnected();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                });
            }
        };
        // Only this app's own v2ray service sends this action. Recent platform levels reject a
        // runtime receiver without an export flag. Older levels export it, so senders there must
        // hold this app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), getPackageName() + ".permission.V2RAY_STATS", null);
        }

        // Set here rather than read from the package, so version reports to the server use this
        // fixed number.
        versionCode = 296;
        appPackage = "it.versus.vpn";
        // This Volley queue serves the HTTP ping and the post-connect reachability check; the
        // server commands go through AndroidNetworking instead.
        requestQueue = Volley.newRequestQueue(this);

        snowfallView = findViewById(R.id.SnowView_);

        // A leftover OpenVPN connection from a previous run is torn down on start, with the UI set
        // to disconnected and any tunnel stop error ignored.
        if (VpnStatus.isVPNActive()){ stopVpn(); try { XD_TUNNEL.getInstance().stopTunnel();} catch (Exception ex){} }

        disconnectPending = false;

        // Counts main-screen opens; the initialize response shows its open_message only when this
        // count is a multiple of three.
        languageHelper.prefsEditor.putInt("open_main_app",languageHelper.prefs.getInt("open_main_app",0)+1).apply();

        // getDomain decrypts one entry per call with keys from languageHelper.secrets and cycles
        // through the four entries in order.
        hostsV2ray = new String[]{
                "KsG4JdFbaysIy+jqur/XGNdVqif7KV/bjpGnHFQXjxA=",
                "KsG4JdFbaysIy+jqur/XGBSnqgNoVApzzvujS0smoDs=",
                "KsG4JdFbaysIy+jqur/XGNdVqif7KV/bjpGnHFQXjxA=",
                "KsG4JdFbaysIy+jqur/XGBSnqgNoVApzzvujS0smoDs=",
        };

        hostsVpn = new String[]{
                "KsG4JdFbaysIy+jqur/XGBSnqgNoVApzzvujS0smoDs=",
                "KsG4JdFbaysIy+jqur/XGNdVqif7KV/bjpGnHFQXjxA=",
                "KsG4JdFbaysIy+jqur/XGBSnqgNoVApzzvujS0smoDs=",
                "KsG4JdFbaysIy+jqur/XGNdVqif7KV/bjpGnHFQXjxA=",
        };

        // The language content cached by the last successful initialize is applied before the
        // server answers, so the first screen already shows translated text.
        if (!languageHelper.prefs.getString("lang_content", "").equals("")){
            try {
                languageHelper.setLanguageContent(new JSONObject(languageHelper.prefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            languageHelper.translateViews(findViewById(R.id.parent));
        }

        splashLayout = findViewById(R.id.linear_splash);
        mainLayout = findViewById(R.id.linear_main);
        pingDetailsText = findViewById(R.id.TXT_ping_details);
        splashProgress = findViewById(R.id.custom_progressbar);
        statusTypewriter = findViewById(R.id.TXT_circleView);
        // Each character of a status text appears 300 ms after the one before.
        statusTypewriter.setCharacterDelay(300);
        disconnectIcon = findViewById(R.id.IMG_BT_N_disconnect_vpn);
        connectIcon = findViewById(R.id.IMG_BT_N_connect_vpn);
        connectingIcon = findViewById(R.id.IMG_BT_N_connecting_vpn);
        spinAnimation.setDuration(1000);
        // The spin runs until one of the show*Ui methods cancels it.
        spinAnimation.setRepeatCount(Animation.INFINITE);

        // Without Wi-Fi or mobile data a dialog that cannot be cancelled offers only a retry that
        // recreates the activity; none of the setup in the else branch runs, so vpnTypeGroup and
        // the connect button listener stay unset.
        if (!isNetworkAvailable()) {
            BottomSheetDialog wifiDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            wifiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            wifiDialog.setContentView(R.layout.dialog_wifi_not_found);
            wifiDialog.setCancelable(false);
            Button btn = wifiDialog.findViewById(R.id.BTN_RetryVpn);
            btn.setOnClickListener(v -> restartActivity(wifiDialog, v));
            languageHelper.translateViews(wifiDialog.findViewById(R.id.parent));
            wifiDialog.show();
        } else {
            // The saved type picks the checked button; any value other than "xd_sh" or "xd_ray",
            // including "openvpn", checks the tunnel button.
            vpnTypeGroup = findViewById(R.id.Choose_VpnType);

            if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
            } else if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
            } else {
                vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
            }

            // vpnType mirrors the preference from here on; the change listener and
            // setupVpnTypeRadio keep the two in step.
            vpnType = languageHelper.prefs.getString("VpnType", "xd_sh");

            // Switching types while a tunnel is up, connecting or waiting for user input is
            // refused: a toast is shown and the button matching the saved type is checked again.
            vpnTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if((isVpnOrConnecting() || isVpnActive() || VpnStatus.isWaitingForUserInput())){
                    Toast.makeText(getApplicationContext(), languageHelper.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                    if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                        vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                    } else if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                        vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                    } else {
                        vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                    }
                }else{
                    // The selection is stored as a lowercase type name and then read back into
                    // vpnType.
                    languageHelper.prefsEditor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = languageHelper.prefs.getString("VpnType", "xd_sh");
                }
            });

            // The custom toast view hides itself when tapped.
            toastLayout = findViewById(R.id.xd_toast);
            toastLayout.setOnClickListener(view -> {
                onToastClicked(view);
            });

            // The connect button goes through onConnectClick, which first handles a splash-started
            // connection before the normal connect or disconnect logic.
            findViewById(R.id.Connection_VPN_Manager).setOnClickListener(v -> {
               onConnectClick(v);
            });

            // OpenVPN states map onto this screen: unknown, auth-failed and connect-close all tear
            // down through onVpnDisconnected, paused and reconnecting are ignored, and connecting
            // only updates the UI if it is not already connecting.
            addStateListener(new VpnBaseActivity.StateListener() {
                @Override
                public void onUnknown() {
                    Log.e("----->","onUnknown");
                    onVpnDisconnected();
                }

                @Override
                public void onConnected() {
                    onVpnConnected();
                }

                @Override
                public void onPaused() { }

                @Override
                public void onReconnecting() { }

                @Override
                public void onAuthFailed() {
                    Log.e("----->","onAuthFailed");
                    onVpnDisconnected();
                }

                @Override
                public void onConnecting() {
                    if (!connectionState.equals("connecting")) {
                        setConnecting();
                    }
                }

                @Override
                public void onConnectClose() {
                    Log.e("----->","onConnectClose");
                    onVpnDisconnected();
                }
            });

            // The close button hides the custom native ad card; language and menu taps open their
            // dialogs.
            findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(v -> hideNativeAd(v));
            findViewById(R.id.linearLayoutLanguage).setOnClickListener(v -> onLanguageClick(v));
            findViewById(R.id.linearMenu).setOnClickListener(v -> onMenuClick(v));

            // The networking client used for initialize, ads_condition and err_ip requests gives
            // each connect, read and write five seconds before failing.
            AndroidNetworking.initialize(
                    this, new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build());

            // After a two second delay startPostAdFlow runs, and the callback result decides
            // whether initializeServer treats the start as a tunnel start.
            fetchConfigThenRun(MainActivity.this, status -> startInitialization(status));

            // The Play update check runs in parallel with initialization, and the rules dialog
            // appears unless the user accepted it before.
            updateManager = AppUpdateManagerFactory.create(getApplicationContext());
            loadAppUpdateInfo();
            showRulesIfNeeded();
        }

    }

    /**
     * Non-null while a loaded rewarded ad is ready to show; it is set outside this class's shown
     * methods and cleared here when showing fails.
     */
    RewardedAd rewardAd;

    /**
     * These views belong to the current reward dialog and are reassigned each time
     * showRewardDialog builds a new one.
     */
    Button rewardOkButton, rewardNoButton;
    TextView rewardTitleText;
    ImageView rewardStatusIcon;
    /**
     * Empty sink for the ads init result where the caller does not need it.
     */
    private static void ignoreFlag(boolean status) { }
    /**
     * Offers the rewarded ad only when a reward unit id is stored and a tunnel is up; ads are
     * initialized on demand, and any exception while building the dialog is swallowed.
     */
    private void showRewardDialog() {
        try {
            // Returns when the key is absent, or stored as the literal "empty" or "null"; the two
            // defaults make the missing key fail both checks.
            if (languageHelper.prefs.getString("FairBidUnitId_reward","empty").equals("empty") || languageHelper.prefs.getString("FairBidUnitId_reward","null").equals("null")) {
                return ;
            }
            if (!isVpnActive() && !isVpnConnected()) {
                return;
            }

            if (!adsInitialized) {
                initFairBidAds((status) -> ignoreFlag(status));
            }

            rewardDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rewardDialog.setContentView(R.layout.dialog_reward);
            rewardDialog.setCancelable(false);

            rewardTitleText = rewardDialog.findViewById(R.id.del_title_txt);
            rewardStatusIcon = rewardDialog.findViewById(R.id.status_alert);
            rewardOkButton = rewardDialog.findViewById(R.id.bt_ok);
            rewardNoButton = rewardDialog.findViewById(R.id.bt_no);

            rewardNoButton.setOnClickListener(v -> dismissRewardDialog(v));
            rewardOkButton.setOnClickListener(v -> onRewardOkClicked(v));

            languageHelper.translateViews(rewardDialog.findViewById(R.id.parent));

            // rewardDialog was just assigned, so in practice this only guards against showing it
            // twice.
            if (rewardDialog != null && !rewardDialog.isShowing()){
                rewardDialog.show();
            }
        } catch (Exception ex){
        }
    }

    /**
     * Lets callers on other threads open the reward dialog on the UI thread.
     */
    private void showRewardDialogOnUi() {
        runOnUiThread(() -> showRewardDialog());
    }

    private void dismissRewardDialog(View view) {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
    }

    /**
     * Runs when the reward wait expires; if the dialog still says "Loading" it is closed with a
     * toast, and showRewardAd is called in any case, where a null rewardAd is absorbed by its
     * catch.
     */
    private void onRewardTimeout() {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            // The title text compared is the translated "Loading" set by onRewardOkClicked, so a
            // title changed by an ad callback skips the close.
            if (rewardTitleText != null && rewardTitleText.getText().toString().equals(languageHelper.translate("Loading"))) {
                rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), languageHelper.translate("Ads Not Found - Try Again Later"), Toast.LENGTH_LONG).show();
                try {
                    rewardDialog.dismiss();
                } catch (Exception ex) { }
            }
        }
        showRewardAd();
    }

    /**
     * Disables the OK button at once so a second tap cannot start a second load; an already loaded
     * ad is shown directly, otherwise a timed load begins.
     */
    private void onRewardOkClicked(View view) {
        rewardOkButton.setEnabled(false);
        rewardOkButton.setAlpha(0.5f);
        if (rewardAd != null) {
            Toast.makeText(getApplicationContext(), languageHelper.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
            showRewardAd();
            return;
        }

        // The timeout and the progress bar both use time_wait_progress_new_rw, default 60000 ms,
        // so the bar reaches its end at about the same time the timeout fires.
        rewardHandler.postDelayed(() -> onRewardTimeout(), languageHelper.prefs.getInt("time_wait_progress_new_rw", 60000));
        rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
        startProgressAnimation(languageHelper.prefs.getInt("time_wait_progress_new_rw", 60000), rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);
        rewardTitleText.setText(languageHelper.translate("Loading"));

        // RewardListener receives the load result; loading happens only when enable_FairBid_reward
        // is true or absent.
        if (languageHelper.prefs.getBoolean("enable_FairBid_reward", true)) {
            Log.e("------>", "FairBid REQUEST Reward");
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(this, languageHelper.prefs.getString("FairBidUnitId_reward", "null"), request, new RewardListener(this));
        }
    }

    /**
     * rewardHandler carries the reward timeout; uiHandler drives progress bars and the
     * post-connect check; progressValue is the shared step counter of startProgressAnimation.
     */
    Handler rewardHandler = new Handler();
    int progressValue = 0;
    final Handler uiHandler = new Handler();

    /**
     * The three show*Ui methods swap which icon is visible, start or cancel the spin, and show
     * connectionState translated as the status text, so they must run after connectionState has
     * been set.
     */
    private void showConnectedUi() {
        disconnectIcon.setVisibility(View.INVISIBLE);
        connectIcon.setVisibility(View.VISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(languageHelper.translate(connectionState));

    }

    /**
     * The disconnected icon stays visible under the spinning connecting icon.
     */
    private void showConnectingUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        connectingIcon.setVisibility(View.VISIBLE);
        connectingIcon.startAnimation(spinAnimation);
        pingDetailsText.setText(languageHelper.translate(connectionState));
    }

    private void showDisconnectedUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(languageHelper.translate(connectionState));
    }

    /**
     * Shared stop flag of startProgressAnimation; setting it false makes the running loop jump to
     * 100 on its next tick and stop.
     */
    boolean progressRunning=false;

    /**
     * Fills a progress view in 500 ms steps over maxProgress milliseconds; progressValue and
     * progressRunning are fields, so starting a new bar resets the counter of any bar still
     * running.
     */
    private void startProgressAnimation(int maxProgress, ProgressView progressView, BottomSheetDialog dialog, boolean checkDialog) {
        progressValue = 0;
        progressRunning=true;
        try {
            progressView.setProgress(0);
            progressView.setLabelText("%0");
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception exception) {
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends quietly when the view is missing or gone, or, for dialog bars,
                // when the dialog is null or no longer showing.
                if ((checkDialog && dialog == null) || (progressView == null) || progressView.getVisibility() == View.GONE) {
                    return;
                }

                if(checkDialog && !dialog.isShowing()){ return; }

                // Another step cleared progressRunning, for example after an ad impression, so the
                // bar is shown full and the loop ends.
                if(!progressRunning){
                    progressView.setLabelText("%" + 100);
                    progressView.setProgress(100);
                    return;
                }

                // Integer percent of elapsed time: with maxProgress 10000, after four ticks
                // progressValue is 2000 and the bar shows 20.
                progressValue += 500;

                progressView.setLabelText("%" + (progressValue * 100) / maxProgress);
                progressView.setProgress((progressValue * 100) / maxProgress);

                // The loop stops once elapsed time passes maxProgress or the bar reaches 99 or
                // more; with 10000 that happens at the twentieth tick, when 10000 gives exactly
                // 100.
                if ((progressValue) > maxProgress) { return; }

                if (progressView.getProgress() >= (100 - 1)) { return; }

                uiHandler.postDelayed(this, 500);
            }
        };

        uiHandler.post(runnable);
    }

    /**
     * Shows only the tunnel types the server enabled, repairs a saved type that is no longer
     * enabled, hides the picker when it offers one choice or none, and falls back to plain OpenVPN
     * when none is enabled.
     */
    private void setupVpnTypeRadio(){
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

        // Collects the enabled type names in the order tunnel, sh, ray, so the contains check
        // below compares against exactly the visible choices.
        List<String> vpnTypes = new ArrayList<>();
        if(languageHelper.prefs.getBoolean("global_enable_xd_tunnel", false)){
            vpnTypes.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }
        if(languageHelper.prefs.getBoolean("global_enable_xd_sh", false)){
            vpnTypes.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }

        if(languageHelper.prefs.getBoolean("global_enable_xd_ray", false)){
            vpnTypes.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }

        // An unavailable saved type is replaced by default_protocol, or "xd_tunnel" if that was
        // never stored; the replacement itself is not checked against the enabled list.
        if (!vpnTypes.contains(languageHelper.prefs.getString("VpnType","xd_sh"))){
            languageHelper.prefsEditor.putString("VpnType",languageHelper.prefs.getString("default_protocol","xd_tunnel")).apply();
        }

        // The radio button follows the possibly repaired preference; anything other than sh or ray
        // checks the tunnel button.
        if (languageHelper.prefs.getString("VpnType","xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (languageHelper.prefs.getString("VpnType","xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }

        // With one enabled type or none there is nothing to choose, so all three buttons are
        // hidden while the check above still records the selection.
        if(vpnTypes.size()<=1){
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }

        // The fallback here is "xd_tunnel", unlike "xd_sh" used elsewhere, but the preference was
        // already written above when missing from the list.
        vpnType = languageHelper.prefs.getString("VpnType", "xd_tunnel");

        // With every type disabled the preference becomes "openvpn"; fetchServerConfig and
        // startVpnService then take their plain OpenVPN paths, and all buttons are unchecked.
        if (!languageHelper.prefs.getBoolean("global_enable_xd_sh",false) && !languageHelper.prefs.getBoolean("global_enable_xd_tunnel",false) && !languageHelper.prefs.getBoolean("global_enable_xd_ray",false)) {
            vpnType = "openvpn";
            languageHelper.prefsEditor.putString("VpnType", "openvpn").apply();

            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    /**
     * The custom in-app toast view used by showToast and hideToast.
     */
    LinearLayout toastLayout;

    /**
     * Attaches show callbacks to rewardAd, so it must run only after rewardAd holds a loaded ad;
     * the callbacks update the views of the current reward dialog.
     */
    final void registerRewardCallbacks() {
        rewardAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Log.d("===>", "Ad was clicked.");
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("===>", "Ad dismissed fullscreen content.");

                // A dismissal before the reward callback wrote the success title means the ad was
                // closed early, so the dialog offers "Try Again" with an error message.
                if (!rewardTitleText.getText().toString().equals(languageHelper.translate("SUCCESS - Your Speed Increased"))) {
                        rewardOkButton.setEnabled(true);
                        rewardOkButton.setAlpha(1.0f);
                        rewardOkButton.setText(languageHelper.translate("Try Again"));
                        rewardTitleText.setText(languageHelper.translate("Error - You must wait until end ADS"));
                        rewardStatusIcon.setImageResource(R.drawable.disconnect_icon_alert);
                        Toast.makeText(getApplicationContext(), languageHelper.translate("Error - You must wait until end ADS"), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("===>", "Ad failed to show fullscreen content.");
                // Clearing rewardAd makes the next OK tap load a fresh ad instead of retrying the
                // failed one.
                rewardAd = null;

                if(!activityActive){ return; }

                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardOkButton.setEnabled(true);
                    rewardOkButton.setAlpha(1.0f);
                    rewardOkButton.setText(languageHelper.translate("Try Again"));
                    rewardTitleText.setText(languageHelper.translate("Ads Not Found - Try Again"));
                }
            }
            @Override
            public void onAdImpression() {
                Log.d("===>", "Ad recorded an impression.");
            }
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("===>", "Ad showed fullscreen content.");
            }
        });
    }

    /**
     * Disables taps first, runs the slide-out, and then forces the view gone after one second even
     * if the animation listener never fired.
     */
    private void hideToast() {
        toastLayout.setEnabled(false);
        hideToastAnimated();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toastLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Two chained slides: up 100 pixels in 300 ms, then down to 500 in 200 ms, and only then gone.
     */
    private void hideToastAnimated(){
        toastLayout.animate()
                .translationY(-100)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.animate()
                                .translationY(500)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        toastLayout.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
    }

    /**
     * Slides the custom toast in from below, bounces it slightly above its rest point, and slides
     * it out after millis; it runs on the UI thread and shows nothing while the splash connection
     * is active.
     */
    public void showToast(String type, int millis, String titleText, String bodyText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(splashMode){ return; }

                toastLayout.setEnabled(true);
                toastLayout.setVisibility(View.VISIBLE);

                ImageView imgBg = toastLayout.findViewById(R.id.IMG_bg);

                // Only "success" and "warning" set a background; any other type keeps whichever
                // image the view last had.
                if (type.equals("success")) {
                    imgBg.setImageResource(R.drawable.toast_success);
                } else if (type.equals("warning")) {
                    imgBg.setImageResource(R.drawable.toast_warning);
                }

                ((TextView) toastLayout.findViewById(R.id.TXT_title)).setText(languageHelper.translate(titleText));
                ((TextView) toastLayout.findViewById(R.id.TXT_body)).setText(languageHelper.translate(bodyText));

                // The view starts 500 pixels below its rest point and moves to -100, then settles
                // at 0.
                toastLayout.setTranslationY(500);
                toastLayout.animate()
                        .translationY(-100)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                toastLayout.animate()
                                        .translationY(0)
                                        .setDuration(200)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                            }
                                        });
                            }
                        });

                // The hide timer starts when the slide-in starts, so a 5000 ms toast is fully in
                // place for about 4.5 seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideToastAnimated();
                    }
                }, millis);
            }
        });
    }

    /**
     * First back press sets this and arms a two second reset; a second press inside that window
     * finishes the activity.
     */
    boolean backPressedOnce = false;

    /**
     * Restores full alpha and taps on the connect button, which connect steps dim to 0.5 while
     * they run.
     */
    void enableConnectButton(){
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    /**
     * Fades the layout in over 500 ms and then syncs the window mode with the splash state.
     */
    public void showLayout(LinearLayout viewGroup) {
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.animate().alpha(1f).setDuration(500).setListener(null);
        setupSplashVisibility();
    }

    // Function to hide a LinearLayout with fade-out animation
    private void hideSplash(LinearLayout viewGroup) {
        // Visibility becomes GONE only when the fade ends, so the setupSplashVisibility call below
        // still sees a visible splash; the global layout listener it installs switches the window
        // mode once the change lands.
        viewGroup.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewGroup.setVisibility(View.GONE);
            }
        });
        setupSplashVisibility();
    }

    /**
     * Clears fullscreen flags and system UI flags so the next mode starts from a plain window.
     */
    private void clearFullscreenUi() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Used when the splash is hidden: content is laid out behind a transparent status bar with
     * dark status icons; the colour set first is replaced by the transparent one below.
     */
    private void setFullscreenUi() {
        this.clearFullscreenUi();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Logs the code and message of a failed consent info update.
     */
    private static void logConsentError(FormError consentError) {
        Log.w("=======>", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
    }
    private ConsentInformation consentManager;

    /**
     * Asks the consent platform for fresh consent info, then loads and shows its form only if one
     * is required.
     */
    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentManager = UserMessagingPlatform.getConsentInformation(this);
        consentManager.requestConsentInfoUpdate(
                this, params,
                this::loadConsentForm,
                MainActivity::logConsentError
        );
    }

    /**
     * Called after the consent info update succeeds; failure or completion of the form lands in
     * onConsentFailed.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                this::onConsentFailed
        );
    }

    /**
     * Runs when the consent form flow ends, with a null error on success; the canRequestAds result
     * is not stored.
     */
    private void onConsentFailed(FormError loadAndShowError) {
        if (loadAndShowError != null) {
            Log.w("=====>", String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
        }

        consentManager.canRequestAds();
    }

    /**
     * Returns the activity stored by the most recent onCreate, or null before the first one.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The device's Android ID is sent as the username in every server command.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Rotates through the encrypted host lists; gives up after maxDomainRetries attempts
    final String getDomain(boolean v2ray) {
        // With no tunnel running, or when v2ray is true, the v2ray host list is used; with a
        // tunnel up the VPN host list is used, which starts on the other host.
        if((!isVpnActive() && !isVpnConnected()) || v2ray) {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");

            // The retry counter is shared by both branches, so the sixth call in total ends
            // rotation on either list.
            if(domainRetryCount>=maxDomainRetries) return null;
            domainRetryCount++;

            // Each entry is decrypted with two values from the secrets object; the index then
            // advances, so the next call returns the next host, and after index 3 it wraps to 0.
            String domain = CryptoUtil.decrypt(languageHelper.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), hostsV2ray[hostIndex], languageHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            if (hostIndex < hostsV2ray.length - 1) {
                hostIndex++;
            } else {
                hostIndex = 0;
            }
            return domain;
        }else{
            Log.e("#####->", "Used VPN DOMAIN");
            Log.e("--->", "DOMAIN VPN ENABLED");

            if(domainRetryCount>=maxDomainRetries) return null;
            domainRetryCount++;
            String domain = CryptoUtil.decrypt(languageHelper.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), hostsVpn[vpnHostIndex], languageHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            if (vpnHostIndex < hostsVpn.length - 1) {
                vpnHostIndex++;
            } else {
                vpnHostIndex = 0;
            }
            return domain;
        }
    }

    /**
     * Starts a user connect: it returns quietly when server_list is missing, empty or not valid
     * JSON, otherwise dims the button, shows connecting, and one second later starts the config
     * search with a fresh ping counter.
     */
    public void startConnectionFlow() {
        if (languageHelper.prefs.getString("server_list", "").equals("")){
            return;
        }

        try {
            JSONArray json = new JSONArray(languageHelper.prefs.getString("server_list", ""));
            if (json.length() <= 0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The dimmed button blocks a second tap; applyConfigAndConnect or the retry paths later
        // re-enable it.
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        setConnecting();

        pingDetailsText.setText(languageHelper.translate("finding server"));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pingAttempts = 0;
                fetchServerConfig();
            }
        }, 1000);

    }

    /**
     * Picks one server from server_list, decrypts its tunnel data, and either connects at once or
     * checks reachability first; a failed check or missing data comes back here to draw another
     * random server.
     */
    private void fetchServerConfig() {
        Log.e("=====>","Getting Config ...");
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

        JSONObject configObject = new JSONObject();
        JSONObject randomServer;
        JSONObject pingObject;
        try {
            // server_list was stored by the last successful initialize; a parse failure lands in
            // the catch below and ends the attempt through applyConfigAndConnect(null).
            JSONArray servers = new JSONArray(languageHelper.prefs.getString("server_list", ""));

            JSONArray temp = new JSONArray();

            // Splash connections draw only entries marked only_splash, normal connections only the
            // others; each entry must carry the boolean, or the JSONException ends the attempt.
            if(!splashMode && !connectingFromSplash){
                for (int i = 0; i < servers.length(); i++) {
                    if(!servers.getJSONObject(i).getBoolean("only_splash")){
                        temp.put(servers.getJSONObject(i));
                    }
                }
            }else{
                for (int i = 0; i < servers.length(); i++) {
                    if(servers.getJSONObject(i).getBoolean("only_splash")){
                        temp.put(servers.getJSONObject(i));
                    }
                }
            }
            // The filtered list is used only with more than three entries: with five servers of
            // which two are splash-only, a normal connect keeps three and so draws from all five.
            if (temp.length() > 3){
                servers = temp;
            }

            // A uniform random draw, so repeated retries can pick the same server again.
            Random myRandom = new Random();
            int totalServer = servers.length();
            randomServer = servers.getJSONObject(myRandom.nextInt(totalServer));

            // These four fields are copied out here; a missing one throws JSONException and ends
            // the attempt.
            configObject.put("config", randomServer.getString("config"));
            configObject.put("ray_config", randomServer.getString("ray_config"));
            configObject.put("ray_config_options", randomServer.getJSONObject("ray_config_options"));
            configObject.put("ip", randomServer.getString("ip"));

            // Connects at once without ping data when vpnType is neither xd_tunnel nor xd_ray and
            // either it is not xd_sh or all three types are disabled; for example "openvpn" always
            // takes this path, while "xd_sh" takes it only when every type is off.
            if ((!languageHelper.prefs.getBoolean("global_enable_xd_tunnel", true) && !languageHelper.prefs.getBoolean("global_enable_xd_sh", true) && !languageHelper.prefs.getBoolean("global_enable_xd_ray", true) || !vpnType.equals("xd_sh")) && !vpnType.equals("xd_tunnel") && !vpnType.equals("xd_ray")) {
                applyConfigAndConnect(configObject);
                return;
            }

            // data_tunnel is decrypted twice, first with keys joined from secrets values with
            // dots, then through decryptConfig, and the result must parse as JSON keyed by tunnel
            // type.
            pingObject = new JSONObject(decryptConfig(CryptoUtil.decrypt(languageHelper.secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + languageHelper.secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + languageHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), randomServer.getString("data_tunnel"), languageHelper.secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + languageHelper.secrets.get92a03cf1fe62000e7ec664610003135c(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + languageHelper.secrets.getfe85113606297a309881305f512359e7(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")))));

            // A server without an entry for this tunnel type is skipped by drawing again;
            // getVpnKey makes xd_ray use the xd_tunnel entry.
            if(!pingObject.has(getVpnKey())){
                fetchServerConfig();
                return;
            }
            Log.e("----->","FIND CONFIG");
        } catch (JSONException e) {
            e.printStackTrace();

            applyConfigAndConnect(null);
            return;
        }

        try {
            if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {

                Log.e("====>", "ping");
                Log.e("====>", randomServer.getString("ip"));
                // Splash connects get five tries and normal connects ten; each failed ping
                // increments pingAttempts before coming back here.
                if (splashMode){
                    maxPingAttempts = 5;
                }else{
                    maxPingAttempts = 10;
                }
                // On the tenth failure in a normal connect the counter resets, the status shows
                // "Try Again", and the null config leads applyConfigAndConnect to restart the app.
                if (pingAttempts >= maxPingAttempts) {
                    pingAttempts=0;

                    pingDetailsText.setText(languageHelper.translate("Try Again"));
                    applyConfigAndConnect(null);
                    return;
                }

                // The encrypted tunnel data of the chosen server is kept in preferences under
                // data_tunnel.
                languageHelper.prefsEditor.putString("data_tunnel", randomServer.getString("data_tunnel")).apply();

                // ping_type "http" or unset uses the HTTP check; any other value uses the system
                // ping command; CheckPing false in either case skips the network check.
                if (languageHelper.prefs.getString("ping_type", "http").equals("http")){
                    pingHttp(configObject, pingObject, pingObject.getJSONObject(getVpnKey()).getBoolean("CheckPing"));
                }else{
                    pingSocket(configObject, pingObject, pingObject.getJSONObject(getVpnKey()).getBoolean("CheckPing"));
                }

                // The ping path connects later from its own callback, so this pass stops here.
                return;
            }
        } catch (Exception ex) {
            // Errors other than JSON parsing, such as a missing CheckPing or host entry, also draw
            // another server.
            Log.e("===========>","ERROR::::::::::::::"+ex);
            fetchServerConfig();
            return;
        }

        applyConfigAndConnect(configObject);
    }

    /**
     * The system ping blocks, so it runs on a new thread and reports back through runOnUiThread.
     */
    public void pingSocket(JSONObject configObject, JSONObject pingObject, boolean checkPing) {
        new Thread(() -> runShellPing(checkPing,configObject,pingObject)).start();
    }

    /**
     * Skips the check when CheckPing is false, otherwise pings host_ping twice with a two second
     * wait and treats exit code 0 as reachable; a missing host restarts the app, and an I/O or
     * interrupt error only logs.
     */
    private void runShellPing(boolean checkPing, JSONObject configObject, JSONObject pingObject){
        try {
            if (!checkPing) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onConnectReadyNoPing(configObject));
                return;
            }

            String host = "";
            try {
                host = pingObject.getJSONObject(MainActivity.this.getVpnKey()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // The host is passed as a single argument so it cannot add extra ping options
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", host});
            // Exit code 0 means at least one reply came back; any other code counts as
            // unreachable.
            int returnVal = process.waitFor();
            boolean reachable = (returnVal == 0);

            // The output lines are read and discarded; only the exit code decides the result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
            }
            process.destroy();
            // Success resets the attempt counter so the next connect starts counting from zero.
            if (reachable) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping");

                runOnUiThread(() -> onConnectReadyAfterPing(configObject));
            } else {
                // Failure is handed to the UI thread, where the counter is raised and another
                // server drawn.
                runOnUiThread(() -> onPingErrorRetry());
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed shell ping draws another server while the app is in front; if the app is paused,
     * the button is restored and the connection torn down instead of retrying in the background.
     */
    private void onPingErrorRetry() {
        Log.e("===========>", "Error Ping - Getting new Config 1");

        if (lifecycleState.equals("resume")) {
            pingAttempts++;
            fetchServerConfig();
        } else {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);

            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ex) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception e) {
            }

            Log.e("===========>", "Disconnected Because Closed APP");
        }
    }

    /**
     * Continues a connect whose ping was skipped: in front it applies the config; otherwise it
     * restores the button, stops the tunnel and closes the connection checker, with dismiss errors
     * ignored.
     */
    private void onConnectReadyNoPing(JSONObject config) {
        pingDetailsText.setText(languageHelper.translate(connectionState));

        if (lifecycleState.equals("resume")) {
            applyConfigAndConnect(config);
            return;
        }

        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);

        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        try {
            connectionCheckDialog.dismiss();
        } catch (Exception e) {
        }

        Log.e("===========>", "Disconnected Because Closed APP");
    }

    /**
     * Same continuation after a successful shell ping: connect when resumed, otherwise tear down.
     */
    private void onConnectReadyAfterPing(JSONObject config) {
        pingDetailsText.setText(languageHelper.translate(connectionState));

        if (lifecycleState.equals("resume")) {
            applyConfigAndConnect(config);
            return;
        }

        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);

        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        try {
            connectionCheckDialog.dismiss();
        } catch (Exception e) {
        }

        Log.e("===========>", "Disconnected Because Closed APP");
    }

    /**
     * Runs the HTTP check setup off the UI thread; the Volley callbacks themselves arrive on the
     * main thread.
     */
    public void pingHttp(JSONObject configObject, JSONObject pingObject, boolean checkPing) {
        new Thread(() -> pingHttpHost(checkPing, configObject, pingObject)).start();
    }
    private void pingHttpHost(boolean checkPing, JSONObject configObject, JSONObject pingObject){
        try {
            // CheckPing false skips the request and continues straight to connecting.
            if(!checkPing){
                pingAttempts = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onConnectReadyClosed(configObject));
                return;
            }

            String url="";
            try {
                url = pingObject.getJSONObject(MainActivity.this.getVpnKey()).getString("host_ping");
                // The placeholder HOST_PING in the pattern is replaced; a pattern without it
                // requests the same URL for every server.
                url = languageHelper.prefs.getString("ping_pattern", "http://HOST_PING/ping.jpg").replace("HOST_PING", url);
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }

            // Any successful response counts as reachable; the body is ignored.
            Request<String> stringRequest = new StringRequest(Request.Method.GET, url, response -> onHttpPingSuccess(configObject, response), this::onHttpPingError);
            // wait_ping, default 2500 ms, with one retry and backoff 1.0: Volley doubles the
            // timeout to 5000 ms for the retry, so a dead host fails after about 7.5 seconds.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(languageHelper.prefs.getInt("wait_ping", 2500), 1, 1.0F));
            requestQueue.add(stringRequest);
            // Shows the attempt number while the request is in flight.
            runOnUiThread(() -> showFindingServerProgress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pingAttempts counts from zero, so the third attempt of ten reads "finding server ( 3 / 10
     * )".
     */
    private void showFindingServerProgress() {
        pingDetailsText.setText(languageHelper.translate("finding server") + " ( " + (pingAttempts + 1) + " / " + maxPingAttempts + " )");
        if (!connectionState.equals("connecting")) {
            setConnecting();
        }
    }

    /**
     * Logs the Volley error and hands the retry decision to the UI thread.
     */
    private void onHttpPingError(VolleyError error) {
        Log.e("000000000000000000>",error+":");

        runOnUiThread(() -> onHttpPingErrorRetry());
    }

    /**
     * A reachable host resets the attempt counter before connecting.
     */
    private void onHttpPingSuccess(JSONObject configObject, String response) {
        pingAttempts = 0;
        Log.e("===========>", "Success Ping [http]");

        runOnUiThread(() -> onConnectReadyHttp(configObject));
    }

    /**
     * Continues after a successful HTTP ping: connect when resumed, otherwise tear down.
     */
    private void onConnectReadyHttp(JSONObject config) {
        pingDetailsText.setText(languageHelper.translate(connectionState));

        if (lifecycleState.equals("resume")) {
            applyConfigAndConnect(config);
            return;
        }

        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        try {
            connectionCheckDialog.dismiss();
        } catch (Exception e) {
        }
        Log.e("===========>", "Disconnected Because Closed APP");
    }

    /**
     * Continues when the HTTP path skipped the ping: connect when resumed, otherwise tear down.
     */
    private void onConnectReadyClosed(JSONObject config) {
        pingDetailsText.setText(languageHelper.translate(connectionState));

        // This log line runs before the resume check, so it appears on the connecting path too.
        Log.e("===========>", "Disconnected Because Closed APP");
        if (lifecycleState.equals("resume")) {
            applyConfigAndConnect(config);
            return;
        }

        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        try {
            connectionCheckDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Stores every config the chosen server carries and starts the tunnel; in splash mode a null
     * config is let through, the first getString throws into the catch, and the tunnel still
     * starts with whatever was saved before.
     */
    private void applyConfigAndConnect(JSONObject configObject) {
        // Outside splash mode a null config means the search failed, and the whole app is
        // restarted.
        if(!splashMode && configObject==null){
            restartApp();
            return;
        }

        // The connect button comes back two seconds later whatever happens next.
        new Handler().postDelayed(() -> enableConnectButton(), 2000);

        try {
            loadVpnConfig(configObject.getString("config"));

            // Each ray option is copied into preferences under its own key, overwriting any
            // preference of the same name; a value that cannot be read as a string is skipped.
            Iterator<String> keys = configObject.getJSONObject("ray_config_options").keys();
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = configObject.getJSONObject("ray_config_options").getString(key);
                    Log.e("88888888>",configObject.getString("ip")+"=========="+key+"::::"+value);
                    languageHelper.prefsEditor.putString(key,value).apply();
                } catch (JSONException e) {

                }
            }
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");
            Log.e("88888888>","==========================================");

            Log.e("9999999>",configObject.getString("ip"));
            Log.e("9999999>",configObject.getString("ray_config"));

            // Decrypts and stores the v2ray config; its failure restarts the app from inside
            // saveRayConfig.
            saveRayConfig(configObject.getString("ray_config"));

            getProfile().i0 = true;
            getProfile().R = false;
            getProfile().mName = getString(R.string.app_name);

            // The block flags default to IPv4 allowed and IPv6 blocked until an initialize
            // response has stored them.
            getProfile().mXDBlockIPV4 = languageHelper.prefs.getBoolean("mXDBlockIPV4",false);
            getProfile().mXDBlockIPV6 = languageHelper.prefs.getBoolean("mXDBlockIPV6",true);

            // Only reached when every step above succeeded; otherwise currentIp keeps its previous
            // value.
            currentIp = configObject.getString("ip");
            Log.e("=======>", currentIp);
        } catch (Exception e) {
            Log.e("=======>", ""+e);
        }

        // Vibrates, starts the engine for vpnType, and marks the UI connecting, in that order.
        vibrateFeedback();
        startVpnService();
        setConnecting();
    }

    /**
     * Chooses the engine for vpnType and starts it, then resets the timeout stamp and starts the
     * connect watchdog.
     */
    private void startVpnService() {
        // A type whose global switch is off falls back to a plain engine: sh and tunnel fall back
        // to OpenVPN, ray falls back to v2ray; the switches default to true here.
        if (vpnType.equals("xd_sh")) {
            if (!languageHelper.prefs.getBoolean("global_enable_xd_sh", true)) {
                startVpnOfType("openvpn");
            } else {
                // The tunnel service gets the action, the tunnel kind and the engine behind it;
                // xd_sh and xd_tunnel run on OpenVPN.
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }

        } else if (vpnType.equals("xd_tunnel")) {
            if (!languageHelper.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                startVpnOfType("openvpn");
            } else {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }
        } else if (vpnType.equals("xd_ray")) {
            // xd_ray runs the tunnel service with kind xd_tunnel on the v2ray engine, matching
            // getVpnKey's mapping of xd_ray to xd_tunnel.
            if (!languageHelper.prefs.getBoolean("global_enable_xd_ray", true)) {
                startVpnOfType("rayvpn");
            } else {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            }
        } else {
            // "openvpn" and any unknown value start plain OpenVPN, which goes through the consent
            // check in startVpnPermission.
            startVpnOfType("openvpn");

        }

        // A null stamp makes the watchdog's first tick record the start time.
        connectStartTime = null;

        startTimeoutWatcher();
    }

    /**
     * Reports an ad lifecycle event to the config host on the UI thread; responses are only logged
     * and errors ignored, and each report takes one of getDomain's six calls.
     */
    final void sendAdsCondition(String adsCondition) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("222222>","req ...");
                    // The auth token changes each UTC hour; real_ip is the address stored by the
                    // last connection checker, or "::".
                    AndroidNetworking.post(getDomain(false)).addBodyParameter("auth", buildAuthToken()).addBodyParameter("command", "ads_condition").addBodyParameter("condition", adsCondition).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", languageHelper.prefs.getString("real_ip", "::")).setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError err) { }

                        @Override
                        public void onResponse(String body) {
                            Log.e("222222>",body);
                        }
                    });
                }
            });
        } catch (Exception ex) { }
    }

    /**
     * Seconds from start to end, truncated; a null start returns 900, which is above both timeout
     * thresholds, so a missing stamp counts as timed out.
     */
    public static int secondsBetween(Date start, Date end) {
        if (start == null) { return 15 * 60; }
        long diff = end.getTime() - start.getTime();
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
        return seconds;
    }

    /**
     * Polls every 2.5 seconds while connectionState is "connecting"; the first tick stamps the
     * start, and after 20 seconds, or 10 in splash mode, the attempt is cancelled and reported.
     */
    private void startTimeoutWatcher() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionState.equals("connecting")) {
                    // The stamp is taken on the first tick, so the timeout counts from 2.5 seconds
                    // after the engine was started.
                    if (connectStartTime == null) {
                        connectStartTime = new Date();
                    } else if (secondsBetween(connectStartTime, new Date()) >= 20 || (secondsBetween(connectStartTime, new Date()) >= 10) && MainActivity.this.splashMode) {
                        if (debugMode) {
                            Toast.makeText(getApplicationContext(), "Timeout Connect to server", Toast.LENGTH_LONG).show();
                        }
                        // Clearing connectingFromSplash first lets stopVpn really stop the engines
                        // instead of only updating the UI.
                        connectingFromSplash = false;
                        stopVpn();
                        try {
                            XD_TUNNEL.getInstance().stopTunnel();
                        } catch (Exception ex) {
                        }

                        setDisconnected();
                        connectStartTime = null;
                        // The next initialize host starts from the first entry again.
                        hostIndex = 0;

                        showToast("warning", 5000, languageHelper.translate("ERROR"), languageHelper.translate("Try Again Click Connect"));
                        try {
                            // Reports the ip of the server that timed out; errors and responses
                            // are ignored.
                            AndroidNetworking.post(getDomain(false)).addBodyParameter("auth", buildAuthToken()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", currentIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                                @Override
                                public void onError(ANError err) { }

                                @Override
                                public void onResponse(String body) { }
                            });
                        } catch (Exception e) { }

                        // A pending ad step is flushed, so a waiting connect or splash step runs
                        // now instead of waiting for its own timer.
                        if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                            progressRunning=false;
                            runPendingAdActions();
                        }

                    }

                    // Re-posting is harmless after a timeout: setDisconnected already changed
                    // connectionState, so the next tick finds it not connecting and stops.
                    startTimeoutWatcher();
                }
            }
        }, 2500);
    }

    /**
     * Same decision as onPingErrorRetry for a failed HTTP ping: retry with another server in
     * front, tear down when paused.
     */
    private void onHttpPingErrorRetry() {
        Log.e("===========>", "Error Ping - Getting new Config 2");
        if (lifecycleState.equals("resume")) {
            pingAttempts++;
            fetchServerConfig();
        } else {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ex) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception e) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
        }
    }

    /**
     * Lets callers on any thread request an interstitial on the UI thread.
     */
    private void requestShowAd(String type) {
        runOnUiThread(() -> requestInterstitialWithDelay(type));
    }

    /**
     * Loads an interstitial of the given type, half a second later when ads are initialized or two
     * seconds after initialization completes otherwise.
     */
    private void requestInterstitialWithDelay(String type) {
        if(!activityActive){
            Log.e("========>","returned");
            return;
        }

        Runnable runnable = () -> showFairBidInterstitial(type);

        if (!adsInitialized) {
            // If initFairBidAds returns early because no unit id is stored, the callback never
            // runs and no ad is requested.
            initFairBidAds((status) -> postRunnableDelayed(runnable, status));
        }else{
            new Handler().postDelayed(runnable, 500);
        }
    }

    /**
     * status is not used; the runnable always waits two seconds.
     */
    private static void postRunnableDelayed(Runnable runnable, boolean status) {
        new Handler().postDelayed(runnable, 2000);
    }

    /**
     * Maps an ad type to its stored unit id, "null" when not stored; an unknown type is returned
     * unchanged and used as the unit id.
     */
    private String getFairBidUnitId(String type) {
        if (type.equals("Full_Bc")) {
            return languageHelper.prefs.getString("FairBidUnitId_bc", "null");
        } else if (type.equals("Full_Ac")) {
            return languageHelper.prefs.getString("FairBidUnitId_ac", "null");
        } else if (type.equals("Full_Dc")) {
            return languageHelper.prefs.getString("FairBidUnitId_dc", "null");
        } else if (type.equals("Full_Spl")) {
            return languageHelper.prefs.getString("FairBidUnitId_spl", "null");
        }
        return type;
    }

    /**
     * Delays showFullscreenAd by delayMs; returns at once if the activity is gone.
     */
    private void showInterstitialDelayed(String type, int delayMs) {
        if(!activityActive){
            Log.e("========>","returned");
            return;
        }

        new Handler().postDelayed(() -> showFullscreenAd(type), delayMs);
    }

    /**
     * Shows the rules sheet until the user accepts; closing it by outside touch or back does not
     * store acceptance, so it appears again on the next start.
     */
    private void showRulesIfNeeded() {
        if (languageHelper.prefs.getBoolean("accept_rules", false)) {
            return;
        }

        BottomSheetDialog rulesDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rulesDialog.setContentView(R.layout.dialog_rules);
        // Both the close icon and the submit button store acceptance and dismiss.
        rulesDialog.setCancelable(true);

        rulesDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onAcceptRulesClicked(rulesDialog, v));
        rulesDialog.findViewById(R.id.BTN_submit).setOnClickListener(v -> onAcceptRulesSubmitted(rulesDialog, v));

        try {
            TextView acceptTextView = rulesDialog.findViewById(R.id.accept_rules);
            // Makes links in the rules text clickable; a missing view is ignored.
            acceptTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception exception) {
        }

        FrameLayout sheet = rulesDialog.findViewById(R.id.design_bottom_sheet);
        // Expanded, so the whole rules text is shown at once.
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        rulesDialog.show();
    }

    private void onAcceptRulesClicked(BottomSheetDialog rulesDialog, View view) {
        rulesDialog.dismiss();
        languageHelper.prefsEditor.putBoolean("accept_rules", true).apply();
    }

    private void onAcceptRulesSubmitted(BottomSheetDialog rulesDialog, View view) {
        rulesDialog.dismiss();
        languageHelper.prefsEditor.putBoolean("accept_rules", true).apply();
    }

    /**
     * The message is translated on its own, and the dialog's static views are translated
     * separately.
     */
    private void showMessageDialog(String message) {
        BottomSheetDialog messageDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_text_mini);
        ((TextView) messageDialog.findViewById(R.id.TXT_content)).setText(languageHelper.translate(message));

        languageHelper.translateViews(messageDialog.findViewById(R.id.parent));
        messageDialog.show();
    }

    /**
     * The three menu rows each dismiss the menu before opening their target.
     */
    private void showMenuDialog() {
        BottomSheetDialog optionsDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.setContentView(R.layout.options_menu_dialog_bottom);
        optionsDialog.setCancelable(true);

        optionsDialog.findViewById(R.id.parent_notification).setOnClickListener(v -> { onNotificationClicked(optionsDialog,v); });
        optionsDialog.findViewById(R.id.parent_share).setOnClickListener(v -> { onShareAppClicked(optionsDialog,v); });
        optionsDialog.findViewById(R.id.parent_privacy).setOnClickListener(v -> { onPrivacyClicked(optionsDialog,v); });

        languageHelper.translateViews(optionsDialog.findViewById(R.id.parent));
        optionsDialog.show();
    }

    private void onNotificationClicked(BottomSheetDialog optionsDialog, View view) {
        optionsDialog.dismiss();
        // Shows the notification text from the last initialize, or a fallback sentence.
        showMessageDialog(languageHelper.prefs.getString("notification", "please try again later"));
    }

    private void onShareAppClicked(BottomSheetDialog optionsDialog, View view) {
        optionsDialog.dismiss();
        showShareOptions();
    }

    private void onPrivacyClicked(BottomSheetDialog optionsDialog, View view) {
        optionsDialog.dismiss();
        // Opens the privacy URL from the last initialize, or a public fallback page.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(languageHelper.prefs.getString("privacy_url", "https://google.com"))));
    }

    /**
     * Offers three share routes: the installed package file, the server's download link, or the
     * store link.
     */
    private void showShareOptions() {
        BottomSheetDialog shareDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.dialog_share_options_friends);
        shareDialog.setCancelable(true);

        LinearLayout linear_DownloadLink = shareDialog.findViewById(R.id.linear_DownloadLink);
        LinearLayout linear_ApkFile = shareDialog.findViewById(R.id.linear_ApkFile);
        LinearLayout linear_PlayStoreLink = shareDialog.findViewById(R.id.linear_PlayStoreLink);

        linear_ApkFile.setOnClickListener(v -> { onShareApkClicked(shareDialog, v); });
        linear_DownloadLink.setOnClickListener(v -> { onShareLinkClicked(shareDialog, v); });
        linear_PlayStoreLink.setOnClickListener(v -> { onSharePlayStoreClicked(shareDialog, v); });

        languageHelper.translateViews(shareDialog.findViewById(R.id.parent));
        shareDialog.show();
    }

    private void onShareApkClicked(BottomSheetDialog shareDialog, View view) {
        shareDialog.dismiss();
        shareApkFile();
    }

    private void onShareLinkClicked(BottomSheetDialog shareDialog, View view) {
        shareDialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The shared text is share_content, a line "===", and the share URL, each empty if never
        // stored.
        String text = languageHelper.prefs.getString("share_content", "") + "\n===\n" + languageHelper.prefs.getString("share_url", "");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    private void onSharePlayStoreClicked(BottomSheetDialog shareDialog, View view) {
        shareDialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Same layout as the download share, with the store page of this package as the link.
        String text = languageHelper.prefs.getString("share_content", "") + "\n===\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    // Copies the installed APK into the external cache and shares it through the FileProvider
    private void shareApkFile() {
        // The installed package path comes from the application info, and the copy is sent with a
        // MIME type that lets any target accept it.
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        File originalApk = new File(sourceDir);
        try {
            File tempDir = new File(getExternalCacheDir() + "/ExtractedApk");
            // Returns silently when the cache folder cannot be created; no error is shown.
            if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
                return;
            }
            // The file name is the app label without spaces in lower case, so a label "My App"
            // gives "myapp.apk"; an existing file of that name is overwritten.
            File tempFile = new File(tempDir.getPath() + "/" + getString(applicationInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");
            if (!tempFile.exists() && !tempFile.createNewFile()) {
                return;
            }
            try (InputStream in = new FileInputStream(originalApk);
                 OutputStream out = new FileOutputStream(tempFile)) {
                // Copies in 1024 byte chunks until read returns zero or less; the
                // try-with-resources closes both streams even on failure.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
            // FileProvider gives a content URI for the cache file; the authority is the package
            // name plus ".provider" and must match a provider declared with that authority.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));
            startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used while the splash is visible: window fullscreen with a white status bar and dark icons;
     * any error is ignored.
     */
    private void enterFullscreen() {
        try {
            this.clearFullscreenUi();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(Color.WHITE);
            // Dark status bar icons require API 23, so older devices keep the default icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The attributes are applied after show() so they replace what the window set up when it was
     * shown.
     */
    private void showDisconnectDialog() {
        // Asks for confirmation before disconnecting; the close icon and "no" just dismiss.
        disconnectDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_disconnec_ask);
        disconnectDialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(disconnectDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onCloseDialogClicked(v));
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(v -> onDisconnectClicked(v));
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(v -> onDisconnectCancel(v));
        languageHelper.translateViews(disconnectDialog.findViewById(R.id.parent));
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(layoutParams);
    }

    private void onCloseDialogClicked(View view) {
        disconnectDialog.dismiss();
    }

    private void onDisconnectCancel(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * On confirm with a tunnel up, requests the disconnect ad, arms a timer to disconnect after
     * time_wait_progress_new_dc, and turns the dialog into a progress view; an ad impression can
     * flush the pending step and disconnect earlier.
     */
    private void onDisconnectClicked(View view) {
        if (isVpnActive()) {
            requestShowAd("Full_Dc");
            Handler handler = new Handler();
            Runnable onDone = () -> onDisconnectTimeout();
            // With the default 60000 ms the disconnect happens a minute later unless an ad
            // impression brings it forward.
            handler.postDelayed(onDone, languageHelper.prefs.getInt("time_wait_progress_new_dc", 60000));
            // A second show attempt is scheduled 500 ms before the timer, 59500 ms with the
            // default.
            scheduleAd(languageHelper.prefs.getInt("time_wait_progress_new_dc", 60000) - 500, "Full_Dc", false);
            // The pending trio lets the ad callbacks find and run this disconnect at once.
            pendingAdAction = onDone;
            pendingHandlers.add(handler);
            pendingAdType = "Full_Dc";
            // The dialog can no longer be cancelled and its buttons are hidden, so the only way
            // out is the timer or the ad flush.
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(R.id.del_title_txt)).setText(languageHelper.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
            startProgressAnimation(languageHelper.prefs.getInt("time_wait_progress_new_dc", 60000), disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    /**
     * Disconnects only when the app is in front; otherwise it sets disconnectPending for onResume;
     * in both cases the pending step is cleared.
     */
    private void onDisconnectTimeout() {
        if (lifecycleState.equals("resume")) {
            disconnectPending = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ex) {
            }
            setDisconnected();
            disconnectDialog.dismiss();
        } else {
            disconnectPending = true;
        }
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Runs from onResume for a disconnect deferred while paused, with the same teardown as the
     * in-front branch of onDisconnectTimeout.
     */
    private void disconnectAndClose() {
        disconnectPending = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        setDisconnected();
        disconnectDialog.dismiss();
    }

    /**
     * Set by onConnectClick when a splash connection exists and an ad is loaded; the next ad
     * dismissal clears it and stops the splash connection.
     */
    private boolean connectAfterAd;

    /**
     * Loads an interstitial of the given type after three gates: activity alive, ads allowed
     * without a tunnel, and the per-type switches for connect and disconnect; the load result goes
     * to InterstitialListener.
     */
    private void showFairBidInterstitial(String type) {
        if (!activityActive) {
            Log.e("========>","returned");
            return;
        }

        // With ShowAds_WhenVpnDisabled false, nothing loads unless a tunnel is up or connecting.
        if (!languageHelper.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnOrConnecting() && !isVpnActive()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");

        if (type.equals("Full_Dc") && !languageHelper.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial",false)){
            Log.e("------>","don't allow");
            return;
        }

        if (type.equals("Full_Ac") && !languageHelper.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial",false)){
            Log.e("------>","don't allow");
            return;
        }

        // The unit id comes from the type; the "null" fallback is passed as is when the id was
        // never stored.
        String unitId = getFairBidUnitId(type);
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + type, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + unitId, Toast.LENGTH_SHORT).show();
        }

        Log.e("------>", "FairBid REQUEST Interstitial");
        InterstitialAd.load(MainActivity.this, unitId, new AdRequest.Builder().build(),
                new InterstitialListener(MainActivity.this, type));

        // Reported right after the load starts, before its result is known.
        sendAdsCondition("onRequestStart");
    }

    /**
     * Attaches show callbacks to interstitialAd, so it must run only after an ad has loaded into
     * that field.
     */
    final void registerAdCallbacks() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Log.d("===>", "Ad was clicked.");
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                // The ad object is single use, so it is dropped on dismissal and the next show
                // needs a new load.
                Log.d("===>", "Ad dismissed fullscreen content.");
                interstitialAd = null;
                adShowing = false;

                // Ending splash mode sets connectingFromSplash first, so this stopVpn only marks
                // the UI disconnected and leaves the splash tunnel running until the next connect
                // click.
                if (splashMode) {
                    splashMode=false;
                    connectingFromSplash=true;
                    stopVpn();
                }

                // connectingFromSplash was already cleared by onConnectClick, so this stopVpn
                // really stops the splash tunnel.
                if (connectAfterAd) {
                    connectAfterAd=false;
                    stopVpn();
                }
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("===>", "Ad failed to show fullscreen content.");
                // A failed show drops the ad and reports onShowFailure.
                interstitialAd = null;
                sendAdsCondition("onShowFailure");
            }
            @Override
            public void onAdImpression() {
                Log.d("===>", "Ad recorded an impression.");

                // The impression marks the ad visible so exit handling does not stop the tunnel
                // under it.
                adShowing = true;

                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                // Both impression and showed callbacks may schedule the flush; the later run finds
                // an empty handler list and only resets the fields again.
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    progressRunning=false;
                    runPendingAdActions();
                }

                // Reported once per callback, so one ad may report onShow twice.
                sendAdsCondition("onShow");
            }
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("===>", "Ad showed fullscreen content.");

                adShowing = true;

                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    progressRunning=false;
                    runPendingAdActions();
                }

                sendAdsCondition("onShow");
            }
        });
    }

    /**
     * Same callbacks as registerAdCallbacks for the splash interstitial.
     */
    final void registerSplashAdCallbacks() {
        splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Log.d("===>", "Ad was clicked.");
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("===>", "Ad dismissed fullscreen content.");
                splashInterstitial = null;
                adShowing = false;

                // Same splash hand-over as in registerAdCallbacks: the flag set first keeps this
                // stopVpn from stopping the engines.
                if (splashMode) {
                    splashMode=false;
                    connectingFromSplash=true;
                    stopVpn();
                }

                if (connectAfterAd) {
                    connectAfterAd=false;
                    stopVpn();
                }
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("===>", "Ad failed to show fullscreen content.");
                splashInterstitial = null;
                sendAdsCondition("onShowFailure");
            }
            @Override
            public void onAdImpression() {
                Log.d("===>", "Ad recorded an impression.");

                adShowing = true;

                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                // An impression of the splash ad can end the splash or run a pending connect step
                // early.
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    progressRunning=false;
                    runPendingAdActions();
                }

                sendAdsCondition("onShow");
            }
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("===>", "Ad showed fullscreen content.");

                adShowing = true;

                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    progressRunning=false;
                    runPendingAdActions();
                }

                sendAdsCondition("onShow");
            }
        });
    }

    /**
     * Shows either the custom ad card or the native ad container, never both; the card image is
     * loaded with Picasso and a tap opens url.
     */
    private void showCustomNativeAd(boolean showCustom, String url, String img, String admobNativeUnitId) {
        CardView customNativeAds = findViewById(R.id.custom_native_ads);

        // With showCustom true the native container is hidden, and the unit id argument is not
        // used by this method.
        if (showCustom) {
            customNativeAds.setVisibility(View.VISIBLE);
            findViewById(R.id.LinearNativeAd).setVisibility(View.GONE);

            customNativeAds.setOnClickListener(v -> {
                openUrl(url,v);
            });

            ImageView customNativeAds_image = findViewById(R.id.custom_native_ads_image);
            // Picasso loads the image asynchronously; an empty or bad URL leaves the card without
            // an image.
            Picasso.get().load(img).into(customNativeAds_image);
        } else {
            customNativeAds.setVisibility(View.GONE);
            findViewById(R.id.LinearNativeAd).setVisibility(View.VISIBLE);
        }
    }

    private void openUrl(String url, View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Chain used by scheduleAd: wait delayMs, then showAdWithType, showAdDelayed,
     * showInterstitialDelayed with no further delay, and finally showFullscreenAd.
     */
    private void delayedShowAd(String type, boolean dismiss, int delayMs) {
        new Handler().postDelayed(() -> showAdWithType(type, dismiss), delayMs);
    }

    private void showAdWithType(String type, boolean dismiss) {
        showAdDelayed(0, type, dismiss);
    }

    /**
     * Arms a two minute limit for the splash connection; onConnectClick clears it when the user
     * connects.
     */
    private void scheduleConnectTimeout() {
        try {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
        }
        connectTimeoutHandler.postDelayed(() -> onConnectTimeout(), 120000);
    }

    /**
     * The splash connection ran too long: both splash flags are cleared so stopVpn really stops
     * the engines, and the app restarts two seconds later.
     */
    private void onConnectTimeout() {
        splashMode = false;
        connectingFromSplash = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartApp();
            }
        }, 2000);
    }

    /**
     * Completes the splash progress bar and ends the splash one second later.
     */
    private void delayedSplashFinish(boolean connect){
        progressRunning=false;
        new Handler().postDelayed(() -> finishSplash(connect), 1000);

    }
    /**
     * Ends the splash: without a usable server list it shows an error with a restart button;
     * otherwise it hides the splash, maybe shows the native ad, sets up the tunnel picker and
     * matches the UI to the engine state.
     */
    private void finishSplash(boolean connect) {
        boolean hasServersError = false;
        if (languageHelper.prefs.getString("server_list", "").equals("")){
            hasServersError = true;
        }else{
            try {
                JSONArray json = new JSONArray(languageHelper.prefs.getString("server_list", ""));
                if (json.length() <= 0) {
                    hasServersError = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hasServersError = true;
            }

        }

        // The splash stays visible in this case, and the retry button restarts the app.
        if (hasServersError){
            findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
            statusTypewriter.setText(languageHelper.translate("Error"));
            findViewById(R.id.BTN_TryAgain).setOnClickListener(v -> { retryFromError(v); });
            return;
        }

        hideSplash(splashLayout);

        // Read as (tunnel up or connect) with the VPN-enabled native switch, or (no tunnel or not
        // connect) with the VPN-disabled switch; with a tunnel up and connect false both halves
        // apply.
        if ((isVpnActive() || connect) && languageHelper.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false) ||
            (!isVpnActive() || !connect) && languageHelper.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false) ) {
            loadCustomNativeAd();
        }

        // If no ad is on screen, the splash connection is handed to the main screen: the flags
        // change first, so stopVpn keeps the engines and only resets the UI.
        if (splashMode && !adShowing){
            splashMode = false;
            connectingFromSplash = true;
            stopVpn();
        }
        showLayout(mainLayout);
        // The radio setup must run after the main layout is shown, and the state check after it
        // picks the matching icon.
        setupVpnTypeRadio();
        if (isVpnActive()) {
            setConnected();
        } else if (isVpnOrConnecting()) {
            setConnecting();
        }else{
            setDisconnected();
        }
    }

    private void retryFromError(View v){
        restartApp();
    }

    /**
     * Before startup continues, a VPN network that is up while this app's own engines are idle
     * makes this method start and stop its v2ray engine with a fixed config, when
     * force_stop_other_vpn is set.
     */
    private void startPostAdFlow(StartupCallback postAdCallback) {
        try {
            if (isVpnConnected() && !isVpnActive() && forceStopOtherVpn) {
                v2rayStarting = true;

                // The stored ray config is replaced by a fixed vmess link, and the engine started
                // below uses it.
                languageHelper.prefsEditor.putString("last_ray_config", "vmess://ew0KICAidiI6ICIyIiwNCiAgInBzIjogInRlc3QiLA0KICAiYWRkIjogIjEyNy4wLjAuMSIsDQogICJwb3J0IjogIjg3NjUiLA0KICAiaWQiOiAiOTBlOTA0YWEtZmNkMi00MDc1LWI3MTktOGU4ZWNiZjE5NzQ0IiwNCiAgImFpZCI6ICIxMiIsDQogICJzY3kiOiAibm9uZSIsDQogICJuZXQiOiAidGNwIiwNCiAgInR5cGUiOiAibm9uZSIsDQogICJob3N0IjogIiIsDQogICJwYXRoIjogIiIsDQogICJ0bHMiOiAiIiwNCiAgInNuaSI6ICIiLA0KICAiYWxwbiI6ICIiLA0KICAiZnAiOiAiIg0KfQ==").apply();
                startVpnOfType("rayvpn");
                // stopVpn runs right after the start is only queued on the UI thread.
                stopVpn();
            }
        } catch (Exception w) { }

        // The start-and-stop step gets two seconds to finish before StartupTask runs; otherwise
        // StartupTask runs at once.
        int delay = 0;
        if (v2rayStarting) { delay = (2 * 1000); }

        new Handler().postDelayed(new StartupTask(this, postAdCallback), delay);

    }

    /**
     * Returns the active network's type number and extra info joined by a colon; with no active
     * network the exception is caught and "null" is returned.
     */
    private String getNetworkInfo() {
        String carrierNetwork = "null";
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            carrierNetwork = activeNetwork.getType() + ":" + activeNetwork.getExtraInfo();
        } catch (Exception e) {
        }
        return carrierNetwork;
    }

    /**
     * Handles a connect button press: notification permission, a changed network since initialize,
     * cancelling a connect in progress, disconnecting an active tunnel, or starting a new connect
     * with optional ad and VPN consent.
     */
    private void onConnectButtonClicked() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);

        if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1.0f) { return; }

        // From API 33 notifications need runtime permission, and the connect flow stops until it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                showNotificationPermissionDialog();
                return;
            }
        }

        try {
            // The stored network is compared with the current one; when nothing is stored the
            // default equals the current value and the check passes.
            if (!languageHelper.prefs.getString("last_network", getNetworkInfo()).equals(getNetworkInfo())) {
                BottomSheetDialog retryDialog = new BottomSheetDialog(this, R.style.SheetDialog);
                retryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                retryDialog.setContentView(R.layout.dialog_internet_change);
                retryDialog.setCancelable(false);
                Button btn = retryDialog.findViewById(R.id.BTN_RetryVpn);
                btn.setOnClickListener(v -> restartAfterInternetChange(retryDialog, v));
                languageHelper.translateViews(retryDialog.findViewById(R.id.parent));
                retryDialog.show();
                return;
            }
        } catch (Exception ex) {
        }

        // The button is dimmed for every branch below; each branch restores it itself or via a
        // posted task.
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

        // A press while connecting cancels: the state becomes "disconnected" at once, engines
        // stop, and a posted task re-enables the button three seconds later.
        if (connectionState.equals("connecting")) {
            new Handler().postDelayed(new EnableButtonTask(this), 3000);

            connectionState = "disconnected";
            vibrateFeedback();
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ex) {
            }

            setDisconnected();
            return;
        }

        // An active tunnel leads to the disconnect prompt, optionally with an interstitial first.
        if (isVpnActive()) {
            new Handler().postDelayed(new ResetButtonTask(this), 3000);

            if (languageHelper.prefs.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial",false)) {
                scheduleAd(0, "Full_Dc", false);
            }
            showDisconnectPrompt();
        } else {
            if (languageHelper.prefs.getBoolean("ShowIn_ClickConnect_AdmobInterstitial",false)) {
                // With an interstitial already loaded, it is shown now and the pending step
                // flushed; this press does not connect, so the user taps again afterwards.
                if (isAdLoaded()) {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                    scheduleAd(0, "Full_Bc", false);
                    runPendingAdActions();
                    return;
                }
                scheduleAd(0, "Full_Bc", false);
            }
            // A non-null intent means VPN consent is missing; the button is restored and the
            // system consent screen opened.
            Intent vpn = VpnService.prepare(this);
            if (vpn != null) {

                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                try {
                    startActivityForResult(vpn, 85);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
                return;
            }
            // Consent already given, so the connect search starts right away.
            startConnectionFlow();
        }
    }

    /**
     * Recreates the activity, used by the no-network retry.
     */
    private void restartActivity(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Recreates the activity after a network change, so initialize runs again with the new
     * network.
     */
    private void restartAfterInternetChange(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * True when either the normal or the splash interstitial has loaded.
     */
    private boolean isAdLoaded(){
        return interstitialAd != null || splashInterstitial != null;
    }

    /**
     * A 50 ms vibration, skipped in splash mode.
     */
    private void vibrateDevice() {
        if(splashMode){return;}

        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before API 26 the plain duration call is used.
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    /**
     * Shows the notification permission explainer at most once at a time.
     */
    public void showNotificationPermissionDialog() {
        if (notificationDialog != null && notificationDialog.isShowing()) {
            return;
        }
        notificationDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.dialog_access_notification);
        notificationDialog.findViewById(R.id.bt_continue).setOnClickListener(v -> requestNotificationPermission(v));
        languageHelper.translateViews(notificationDialog.findViewById(R.id.parent));
        notificationDialog.show();
    }

    /**
     * Requests the permission directly until it has been denied twice; after that the app
     * notification settings page opens instead.
     */
    private void requestNotificationPermission(View view) {
        notificationDialog.dismiss();
        try {
            permissionRequested = true;
            // With deny_POST_NOTIFICATIONS at 2 the system prompt is skipped, since repeated
            // denials stop it from showing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && languageHelper.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
            } else {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 112 is the notification permission; a grant resets the denial count and a
        // denial increments it.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                languageHelper.prefsEditor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            } else {
                languageHelper.prefsEditor.putInt("deny_POST_NOTIFICATIONS", languageHelper.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            }
        }
    }

    private RadioGroup vpnTypeGroup;

    private ViewTreeObserver.OnGlobalLayoutListener splashLayoutListener;

    /**
     * Matches the window mode to whether the splash is visible. The tag stores the last seen
     * visibility. Each call replaces the global layout listener of the call before.
     */
    private void setupSplashVisibility() {
        View splash = findViewById(R.id.linear_splash);

        if (splash.getVisibility() == View.VISIBLE) {
            this.enterFullscreen();
        } else {
            this.setFullscreenUi();
        }

        splash.setTag(splash.getVisibility());
        splash.getViewTreeObserver().removeOnGlobalLayoutListener(splashLayoutListener);
        splashLayoutListener = () -> onLayoutChanged(splash);
        splash.getViewTreeObserver().addOnGlobalLayoutListener(splashLayoutListener);
    }

    /**
     * connectionState is updated even when the UI update is skipped for a splash connection, so
     * later checks still see "connected".
     */
    public void setConnected() {
        connectionState = "connected";

        if(connectingFromSplash){return;}

        runOnUiThread(() -> showConnectedUi());
    }

    /**
     * The state is written before the UI update is queued, so callers see "connecting" at once.
     */
    public void setConnecting() {
        connectionState = "connecting";
        runOnUiThread(() -> showConnectingUi());
    }

    public void setDisconnected() {
        connectionState = "disconnected";
        runOnUiThread(() -> showDisconnectedUi());
    }
    /**
     * Switches the window mode when the splash visibility changes after the last check; the tag
     * holds the visibility seen last.
     */
    private void onLayoutChanged(View splash) {

        int splashVisibility = splash.getVisibility();
        // The tag is an Integer and the visibility an int, so the comparison unboxes and compares
        // values.
        boolean visibilityChanged = (Integer) splash.getTag() != splashVisibility;

        if (visibilityChanged) {
            splash.setTag(splash.getVisibility());

            if (splash.getVisibility() == View.VISIBLE) {
                this.enterFullscreen();
            } else {
                this.setFullscreenUi();
            }
        }
    }

    /**
     * Shows the loaded rewarded ad; on reward the dialog switches to success, allows closing and
     * hides the OK button; a null ad throws into the empty catch.
     */
    public void showRewardAd() {
        try {
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> FairBid Reward SHOW", Toast.LENGTH_SHORT).show();
            }
            rewardAd.show(MainActivity.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if(!activityActive){ return; }
                    Log.e("------>","FairBid onCompletion [RW]");
                    Toast.makeText(getApplicationContext(), languageHelper.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();
                    // The dialog update happens only while it is still showing.
                    if (rewardDialog != null && rewardDialog.isShowing()) {
                        rewardOkButton.setVisibility(View.GONE);
                        rewardDialog.setCancelable(true);
                        ((Button)rewardDialog.findViewById(R.id.bt_no)).setText(languageHelper.translate("Close"));
                        rewardTitleText.setText(languageHelper.translate("SUCCESS - Your Speed Increased"));
                        rewardStatusIcon.setImageResource(R.drawable.tick);
                    }
                }
            });
        } catch (Exception ex) { }
    }

    /**
     * xd_ray shares the ping entry of xd_tunnel; every other type uses its own name as key.
     */
    private String getVpnKey(){
        return vpnType.equals("xd_ray")?"xd_tunnel":vpnType;
    }

    /**
     * True when OpenVPN reports connected, or when the v2ray engine reports connected and
     * connectionState is not "running".
     */
    public boolean isVpnActive() {
        Log.e("=========>",connectionState+":::");

        return VpnStatus.isVPNConnected() || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED && !connectionState.equals("running"));
    }

    /**
     * Broader than isVpnActive: also true while either engine is connecting or OpenVPN is paused,
     * and v2ray counts without the connectionState check.
     */
    public boolean isVpnOrConnecting() {
        return VpnStatus.isVPNConnecting() || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTING) || VpnStatus.isVPNPaused();
    }

    /**
     * Asks the system whether any VPN network is connected, so another app's VPN also counts;
     * errors return false.
     */
    public boolean isVpnConnected() {
        try {
            for (NetworkInfo info : ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
    }

    /**
     * True when a Wi-Fi or mobile network is connected; if the check itself fails, the network is
     * assumed available.
     */
    private boolean isNetworkAvailable() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        try {
            NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
            for (NetworkInfo info : allNetworkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifiConnected = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
        return wifiConnected || mobileConnected;
    }

    /**
     * Maps the checked button to its type name; anything other than the sh and ray buttons maps to
     * xd_tunnel.
     */
    private String getSelectedVpnType(RadioGroup group) {
        RadioButton radioButton = findViewById(group.getCheckedRadioButtonId());
        if (radioButton.getId() == R.id.XD_SH_RadioBtn) {
            return "xd_sh";
        } else if (radioButton.getId() == R.id.XD_RAY_RadioBtn) {
            return "xd_ray";
        } else {
            return "xd_tunnel";
        }
    }

    /**
     * Queues an interstitial show on the UI thread after delayMs; dismiss is passed along but not
     * used in the chain.
     */
    public void scheduleAd(int delayMs, String type, boolean dismiss) {
        runOnUiThread(() -> delayedShowAd(type, dismiss, delayMs));
    }

    private void showIpToast(View view) {
        Toast.makeText(getApplicationContext(), languageHelper.prefs.getString("real_ip", "::"), Toast.LENGTH_LONG).show();
    }

    private void onToastClicked(View view) {
        hideToast();
    }

    /**
     * Entry point of the connect button: a splash connection is first handed over, either by
     * showing a loaded ad or by stopping it and waiting two seconds, before onConnectButtonClicked
     * runs.
     */
    private void onConnectClick(View view) {
        try {
            // The two minute splash limit no longer applies once the user takes over.
            connectTimeoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
        }
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        int delay = 0;
        // Clearing the flag first means the stopVpn below really stops the splash tunnel.
        if (connectingFromSplash) {
            connectingFromSplash = false;
            boolean adLoaded = isAdLoaded();
            Log.e("------>", interstitialAd + "::" + splashInterstitial + ":");
            Log.e("------>", adLoaded + ":");
            // "All" is not gated by the per-type switches in showFullscreenAd and shows the normal
            // interstitial.
            scheduleAd(0, "All", false);
            pingDetailsText.setText(languageHelper.translate("Authing ..."));
            // With an ad loaded, its dismissal stops the splash tunnel through connectAfterAd, and
            // the user presses connect again.
            if (adLoaded) {
                connectAfterAd = true;
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                return;
            }
            // Without an ad the splash tunnel is stopped now, and the normal connect waits two
            // seconds for the teardown.
            stopVpn();
            delay = 2000;
        }
        new Handler().postDelayed(() -> onConnectButtonClicked(), delay);
    }

    private void hideNativeAd(View v) {
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    /**
     * The language dialog lives in LanguageHelper.
     */
    private void onLanguageClick(View view) {
        languageHelper.showLanguageDialog();
    }

    private void onMenuClick(View view) {
        showMenuDialog();
    }

    /**
     * Reads the custom native ad settings and shows the matching view; any error leaves the views
     * as they are.
     */
    private void loadCustomNativeAd() {
        try {
            showCustomNativeAd(languageHelper.prefs.getBoolean("show_custom_ads_native", false), languageHelper.prefs.getString("CustomAds_native_url", ""), languageHelper.prefs.getString("CustomAds_native_img", ""), languageHelper.prefs.getString("NativeUnitId", "null"));
        } catch (Exception ex) { }
    }

    /**
     * Vibration goes through the UI thread so callbacks on any thread can use it.
     */
    public void vibrateFeedback() {
        runOnUiThread(() -> vibrateDevice());
    }

    /**
     * Opens the post-connect checker on the UI thread unless the activity is finishing.
     */
    public void showConnectionChecker() {
        if(isFinishing()){ return; }
        runOnUiThread(() -> showConnectionCheckerDialog());
    }

    /**
     * Replaces any open checker with a new full screen one that cannot be cancelled; it stores
     * real_ip, arms the pending step, runs a progress bar and then either checks real reachability
     * or goes straight to the connect ad.
     */
    private void showConnectionCheckerDialog() {
        if (isFinishing()) { return; }
        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception ex) { }

        // The dialog is full height and width, applied after show so it replaces the window's own
        // layout.
        connectionCheckDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        connectionCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionCheckDialog.setContentView(R.layout.connection_checker_dialog_bottom);
        connectionCheckDialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(connectionCheckDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // This handler reveals the close button after 10 seconds and later also carries the done
        // step; closing the checker clears both.
        Handler handler = new Handler();
        handler.postDelayed(() -> showCloseButton(), 10000);
        Runnable onDone = () -> onConnectionCheckDone();
        // The pending step is armed now, so an ad impression can close the checker early.
        pendingAdAction = onDone;
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
        // The server ip is stored here as the user's address for the title toast and ad reports.
        languageHelper.prefsEditor.putString("real_ip", currentIp).apply();

        connectionCheckDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onCloseConnectionCheck(handler, v));
        // Closing the checker by any route may lead to the rate or reward dialog.
        connectionCheckDialog.setOnDismissListener(dialog -> onConnectionCheckDismissed(dialog));
        languageHelper.translateViews(connectionCheckDialog.findViewById(R.id.parent));
        connectionCheckDialog.show();
        connectionCheckDialog.getWindow().setAttributes(layoutParams);
        // The bar runs over time_wait_progress_new_ac, default 60000 ms, the same wait
        // onConnectionVerified uses.
        startProgressAnimation(languageHelper.prefs.getInt("time_wait_progress_new_ac", 60000), connectionCheckDialog.findViewById(R.id.custom_progressbar), connectionCheckDialog, true);

        Runnable onVerified = () -> onConnectionVerified(handler, onDone);
        Runnable onFailed = new ConnectionErrorTask(this);
        // With check_connection_after_connect set, a real request is made two seconds later;
        // otherwise the connection counts as verified one second later.
        if (languageHelper.prefs.getBoolean("check_connection_after_connect", false)) {
            new Handler().postDelayed(() -> checkRealConnection(onVerified, onFailed), 2000);
        } else {
            uiHandler.postDelayed(onVerified, 1000);
        }
    }

    /**
     * Makes the close button visible so the user can leave a long wait.
     */
    private void showCloseButton() {
        connectionCheckDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the checker, greets the user only if the tunnel is still up, and clears the pending
     * step.
     */
    private void onConnectionCheckDone() {
        connectionCheckDialog.dismiss();
        if (isVpnActive()) {
            showToast("success", 5000, languageHelper.translate("CONNECTED"), languageHelper.translate("Connected WorldWide"));
        }
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Stops the connection and removes every callback of the checker's handler, including the
     * close button reveal and the done timer.
     */
    private void onCloseConnectionCheck(Handler handler, View view) {
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {
        }
        // Removing the callbacks first means the done step cannot run on a closed dialog.
        handler.removeCallbacksAndMessages(null);
        connectionCheckDialog.dismiss();
    }

    /**
     * After a connected session each close counts an open; every fifth shows the rate dialog
     * unless already rated or turned off, and other closes offer the reward ad.
     */
    private void onConnectionCheckDismissed(DialogInterface dialog) {
        if (isVpnActive() && isVpnConnected()) {
            languageHelper.prefsEditor.putInt("open_app", languageHelper.prefs.getInt("open_app", 0) + 1).apply();
            // For example open_app reaching 10 shows the rate dialog, while 11 offers the reward
            // ad.
            if (languageHelper.prefs.getInt("open_app", 0) % 5 == 0 && !languageHelper.prefs.getBoolean("rate", false)
                    && languageHelper.prefs.getBoolean("show_rate_dialog", true)) {
                showRateDialog();
            } else {
                showRewardDialogOnUi();
            }
        }
    }

    /**
     * Requests the connect ad, arms the done timer on the checker's handler, and schedules a
     * second show 500 ms before the timer, 59500 ms with the default wait.
     */
    private void onConnectionVerified(Handler handler, Runnable onDone) {
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
        }
        requestShowAd("Full_Ac");
        handler.postDelayed(onDone, languageHelper.prefs.getInt("time_wait_progress_new_ac", 60000));
        scheduleAd(languageHelper.prefs.getInt("time_wait_progress_new_ac", 60000) - 500, "Full_Ac", false);
        pendingAdAction = onDone;
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
    }

    /**
     * Requests the configured URL through the tunnel; a reply runs onSuccess and an error or setup
     * failure runs onFailure, each posted on uiHandler.
     */
    private void checkRealConnection(Runnable onSuccess, Runnable onFailure) {
        try {
            String url = languageHelper.prefs.getString("url_connection_after_connect", "https://google.com");
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            }
            Request<String> request = new StringRequest(Request.Method.GET, url, response -> onRealConnectionSuccess(onSuccess, response),
                    error -> onRealConnectionError(onFailure, error));
            // 5000 ms timeout with one retry; Volley doubles the timeout for the retry, so failure
            // is reported after about 15 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
            requestQueue.add(request);
        } catch (Exception ex) {
            uiHandler.post(onFailure);
        }
    }

    /**
     * The reply body is ignored; only success counts.
     */
    private void onRealConnectionSuccess(Runnable onSuccess, String response) {
        uiHandler.post(onSuccess);
    }

    private void onRealConnectionError(Runnable onFailure, VolleyError error) {
        uiHandler.post(onFailure);
        Log.e("000000000000000000>", error + ":");
    }

    /**
     * Shows the rating sheet; if the activity is finishing or destroyed by then, it is built but
     * not shown.
     */
    private void showRateDialog() {
        BottomSheetDialog rateDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.dialog_rate_us);
        rateDialog.setCancelable(true);
        ScaleRatingBar ratingBar = rateDialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(rateDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        rateDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> dismissDialog(rateDialog, v));
        rateDialog.findViewById(R.id.bt_send_review).setOnClickListener(v -> onSendReviewClicked(ratingBar, rateDialog, v));
        languageHelper.translateViews(rateDialog.findViewById(R.id.parent));
        // Showing a dialog on a dead activity throws, so these checks come before show.
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            rateDialog.show();
            rateDialog.getWindow().setAttributes(layoutParams);
        } catch (Exception ex) { }
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Ratings above 4 store "rate" and open the store page; zero asks for a choice; any other
     * rating thanks the user and closes.
     */
    private void onSendReviewClicked(ScaleRatingBar ratingBar, BottomSheetDialog rateDialog, View view) {
        // A rating of 4.5 counts as above 4 and opens the store.
        if (ratingBar.getRating() > 4.0F) {
            languageHelper.prefsEditor.putBoolean("rate", true).apply();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (ratingBar.getRating() == 0.0F) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            rateDialog.dismiss();
        }
    }

    /**
     * The update sheet is cancelable only when the update is not forced; its button opens the
     * update URL.
     */
    private void showUpdateMiniDialog(boolean cancelable, String url) {
        BottomSheetDialog updateDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.update_dialog_mini);
        updateDialog.setCancelable(cancelable);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(updateDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        updateDialog.findViewById(R.id.BTN_update).setOnClickListener(v -> openUpdateUrl(url, v));
        languageHelper.translateViews(updateDialog.findViewById(R.id.parent));
        updateDialog.show();
        updateDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Opens the server's update URL, falling back to this package's store page when no app can
     * open it.
     */
    private void openUpdateUrl(String url, View view) {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Returns the image URL of the language whose symbol matches the current language, or "null"
     * when none matches or the list cannot be parsed.
     */
    private String getLanguageImage() {
        try {
            JSONArray languages = new JSONArray(languageHelper.prefs.getString("lang_list", ""));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                if (language.getString("symbol").equals(languageHelper.prefs.getString("lang", "en"))) {
                    return language.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Waits two seconds before running the pending step, giving a just shown ad time to cover the
     * screen.
     */
    final void runPendingAdActions() {
        new Handler().postDelayed(() -> runPendingHandlers(), 2000);
    }

    // Cancels every pending handler and runs the pending action on each of them at once
    private void runPendingHandlers() {
        // Each handler loses every queued callback first, so the step's original timer and
        // anything else on that handler cannot fire later.
        for (int i = 0; i < pendingHandlers.size(); i++) {
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            // The step is posted once per handler, so with two handlers in the list it runs twice.
            pendingHandlers.get(i).postDelayed(pendingAdAction, 0);
        }
        // Resetting the trio means a second flush finds nothing to run.
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * True when any of three known superuser package files exists.
     */
    public boolean hasRootApps() {
        String[] paths = { "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk" };
        for (String path : paths) { if (new File(path).exists()) { return true; } }
        return false;
    }

    /**
     * True when a su binary exists at any of these fixed paths.
     */
    public boolean isRootedByFiles() {
        String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) { if (new File(path).exists()) { return true; } }
        return false;
    }
    public boolean isRootedByShell() {
        try {
            // Asks the system which tool for su; any output line means su is on the search path,
            // and any error counts as not rooted.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = bufferedReader.readLine();
            process.destroy();
            if (line != null) { return true; }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Second decryption layer for server configs, with its keys built from secrets values and
     * fixed text.
     */
    @Override
    public String decryptConfig(String key) {
        return CryptoUtil.decrypt(languageHelper.secrets.get6cf9409a3d91e55057d28a9114b6747a(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "openvpnMainActivity", key, "thisToast"+ languageHelper.secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }

    /**
     * Builds the auth parameter: SHA-256 of a secret, the current UTC hour and a second secret, as
     * 64 lowercase hex digits.
     */
    public String buildAuthToken() {
        Date date = new Date();
        // The hour text follows the pattern year-month-day, a T, the hour and a Z, so the token
        // changes once per UTC hour.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String hour = format.format(date);
        // The secrets come from languageHelper.secrets and are joined without separators around
        // the hour.
        String raw = languageHelper.secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + hour
                + languageHelper.secrets.get4b01a51dee9e3a205824aea188bb4a02(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Each byte is masked to 0..255 and padded to two digits, so byte 0x0a becomes
                // "0a".
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception e) {
            // A hashing failure finishes the activity and returns a fixed token.
            finish();
            return "xxxx";
        }
    }

    /**
     * Starts the post-ad flow two seconds later; the context argument is not used.
     */
    public void fetchConfigThenRun(Context context, StartupCallback callback) {
        new Handler().postDelayed(() -> startPostAdFlow(callback), 2000);
    }

    /**
     * Called when an engine reports a connection; ignored while the start-and-stop of
     * startPostAdFlow runs, and the UI work is done on the UI thread only while the activity
     * lives.
     */
    public void onVpnConnected() {
        if(v2rayStarting){ return; }
        connectStartTime = null;
        Log.e("========>","CONNECTED");

        if(!activityActive){
            Log.e("========>","returned");
            return;
        }
        runOnUiThread(() -> onVpnConnectedUi());
    }

    /**
     * In splash mode the splash and connect ads are requested and the two minute limit armed;
     * otherwise the connection checker opens unless the splash is still visible.
     */
    private void onVpnConnectedUi() {
        vibrateFeedback();

        if (splashMode) {
            requestShowAd("Full_Spl");

            requestShowAd("Full_Bc");

            scheduleConnectTimeout();
        }else{
            // A connection made while the splash is still visible gets no checker.
            if(splashLayout.getVisibility() != View.VISIBLE) {
                getInstance().showConnectionChecker();
            }
        }

        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1F);

        getInstance().setConnected();
    }

    /**
     * Engine disconnect events tear everything down, except during the start-and-stop of
     * startPostAdFlow.
     */
    public void onVpnDisconnected() {
        if(v2rayStarting){ return; }
        Log.e("----->","onConnectClose");

        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ex) {}
    }

    Handler connectTimeoutHandler = new Handler();

    /**
     * The first press only warns; a second press within two seconds finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> resetBackPressed(), 2000);
        }
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Sends the initialize command to one config host, stores everything the reply carries, and
     * ends the splash after a wait; any failure retries with the next host after one second, until
     * getDomain returns null.
     */
    private void initializeServer(String url, boolean startTunnel) {
        if (url == null) return;

        // The splash wait defaults to 10 seconds and may be replaced below.
        int maxWaitSplash = languageHelper.prefs.getInt("time_wait_splash_new", 1000 * 10);

        // With splash_vpn on and no tunnel running, this start connects during the splash, so both
        // splash flags are set and the wait becomes time_wait_progress_new_bc.
        if (!isVpnActive() && !startTunnel && languageHelper.prefs.getBoolean("splash_vpn", false)) {
            splashMode = true;
            connectingFromSplash = true;
            maxWaitSplash = languageHelper.prefs.getInt("time_wait_progress_new_bc", 1000 * 10);
        }

        // A VPN already up on a repeat open, with open-app ads on, also uses the longer wait.
        if (isVpnConnected() && languageHelper.prefs.getInt("open_app", 0) > 1 && languageHelper.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial",false)) {
            maxWaitSplash = languageHelper.prefs.getInt("time_wait_progress_new_bc", 1000 * 10);
        }

        startProgressAnimation(languageHelper.prefs.getInt("time_wait_progress_new_bc", 1000 * 10), splashProgress, null, false);

        final boolean vpnModeSplash = startTunnel;
        // Old splash timers from a previous attempt are removed so retries do not stack status
        // texts or splash ends.
        splashHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);

        // The status texts divide the wait in thirds: with 10000 ms the step is 3333, so texts
        // change at 1000, 4333 and 7666 ms.
        final int statusStep = maxWaitSplash / 3;
        splashHandler.postDelayed(() -> showGettingServersStatus(statusStep), 1000);

        try {
            // A stored list that parses to empty adds two seconds; a missing list fails to parse
            // and adds nothing.
            JSONArray json = new JSONArray(languageHelper.prefs.getString("server_list", ""));
            if (json.length() <= 0) {
                maxWaitSplash += 2000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The splash end is armed as the pending step, so a splash ad impression can end the
        // splash early.
        Runnable showAdRun = () -> delayedSplashFinish(vpnModeSplash);

        timeoutHandler.postDelayed(showAdRun, maxWaitSplash);
        pendingAdAction = showAdRun;
        pendingHandlers.add(timeoutHandler);
        pendingAdType = "Full_Bc";

        String carrierNetwork = getNetworkInfo();

        // POSTs the initialize command with auth, language, package, version, network and device
        // id.
        AndroidNetworking.post(url).addBodyParameter("auth", buildAuthToken()).addBodyParameter("command", "initialize").addBodyParameter("lang", languageHelper.prefs.getString("lang", "en")).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("network", carrierNetwork).addBodyParameter("username", getAndroidId()).setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError err) {
                // The progress bar hides and the next host is tried one second later.
                splashProgress.setVisibility(View.GONE);
                new Handler().postDelayed(() -> handleError(err, vpnModeSplash), 1000);
            }

            private void handleError(ANError err, boolean startTunnel) {
                Log.e("#####->","Error AnError: " + err.getErrorDetail() + " | " + err.getErrorCode());
                initializeServer(getDomain(false), startTunnel);
            }

            @Override
            public void onResponse(String response) {
                Log.e("====>",response);

                try {
                    JSONObject jResponse = new JSONObject(response);
                    // A reply whose result is not "success" goes to handleResponse, which shows
                    // its body and retries.
                    if (jResponse.getString("result").equals("success")) {

                        // The network used for this successful initialize is stored, and the
                        // connect button later compares it with the current one.
                        languageHelper.prefsEditor.putString("last_network", carrierNetwork).apply();

                        Log.e("#####->","SUCCESS INITIALIZE");

                        // Every value below is read with a throwing getter, so a missing key jumps
                        // to the catch and retries, leaving the values stored before it in place.
                        languageHelper.prefsEditor.putString("server_list", jResponse.getJSONArray("server_list").toString()).apply();

                        // Only the first entry of admob_list is used.
                        JSONObject admobObject = jResponse.getJSONArray("admob_list").getJSONObject(0);
                        languageHelper.prefsEditor.putString("AppUnitId", admobObject.getString("AppUnitId")).apply();
                        languageHelper.prefsEditor.putString("InterstitialUnitId", admobObject.getString("InterstitialUnitId")).apply();
                        languageHelper.prefsEditor.putString("NativeUnitId", admobObject.getString("NativeUnitId")).apply();
                        languageHelper.prefsEditor.putString("AppodealUnitId", admobObject.getString("AppodealUnitId")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId", admobObject.getString("FairBidUnitId")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_bc", admobObject.getString("FairBidUnitId_bc")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_ac", admobObject.getString("FairBidUnitId_ac")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_dc", admobObject.getString("FairBidUnitId_dc")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_spl", admobObject.getString("FairBidUnitId_spl")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_reward", admobObject.getString("FairBidUnitId_reward")).apply();
                        languageHelper.prefsEditor.putString("FairBidUnitId_banner", admobObject.getString("FairBidUnitId_banner")).apply();

                        languageHelper.prefsEditor.putBoolean("global_enable_xd_tunnel", jResponse.getBoolean("global_enable_xd_tunnel")).apply();
                        languageHelper.prefsEditor.putBoolean("global_enable_xd_sh", jResponse.getBoolean("global_enable_xd_sh")).apply();
                        languageHelper.prefsEditor.putBoolean("global_enable_xd_ray", jResponse.getBoolean("global_enable_xd_ray")).apply();
                        languageHelper.prefsEditor.putBoolean("show_rate_dialog", jResponse.getBoolean("show_rate_dialog")).apply();

                        languageHelper.prefsEditor.putString("default_protocol", jResponse.getString("default_protocol")).apply();
                        languageHelper.prefsEditor.putString("country_check_url", jResponse.getString("country_check_url")).apply();
                        languageHelper.prefsEditor.putString("country_check_condition", jResponse.getString("country_check_condition")).apply();
                        languageHelper.prefsEditor.putBoolean("check_connection_after_connect", jResponse.getBoolean("check_connection_after_connect")).apply();
                        languageHelper.prefsEditor.putString("url_connection_after_connect", jResponse.getString("url_connection_after_connect")).apply();
                        languageHelper.prefsEditor.putBoolean("SnowViewEnable", jResponse.getBoolean("SnowViewEnable")).apply();
                        if (jResponse.getBoolean("SnowViewEnable")) {
                            snowfallView.setVisibility(View.VISIBLE);
                        }else{
                            snowfallView.setVisibility(View.GONE);
                        }
                        languageHelper.prefsEditor.putBoolean("Show_Ads_OnResume", jResponse.getBoolean("Show_Ads_OnResume")).apply();
                        languageHelper.prefsEditor.putBoolean("Max_Show_Ads", jResponse.getBoolean("Max_Show_Ads")).apply();
                        languageHelper.prefsEditor.putBoolean("enable_FairBid_reward", jResponse.getBoolean("enable_FairBid_reward")).apply();

                        languageHelper.prefsEditor.putString("ping_type", jResponse.getString("ping_type")).apply();
                        languageHelper.prefsEditor.putString("ping_pattern", jResponse.getString("ping_pattern")).apply();
                        languageHelper.prefsEditor.putInt("wait_ping", jResponse.getInt("wait_ping")).apply();

                        // A first-time user gets the server's default protocol.
                        if (languageHelper.prefs.getString("VpnType", "").equals("")) {
                            languageHelper.prefsEditor.putString("VpnType", jResponse.getString("default_protocol")).apply();
                        }

                        // A force_default_protocol other than "null" overrides the user's choice.
                        if (!jResponse.getString("force_default_protocol").equals("null")) {
                            languageHelper.prefsEditor.putString("VpnType", jResponse.getString("force_default_protocol")).apply();
                        }

                        // vpnTypeGroup is set only when a network was found in onCreate, so this
                        // runs after that setup.
                        if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                        } else if (languageHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                        } else {
                            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                        // The radio setup runs again with the fresh switches, which may repair the
                        // type just stored.
                        setupVpnTypeRadio();

                        languageHelper.prefsEditor.putBoolean("mXDBlockIPV4", jResponse.getBoolean("mXDBlockIPV4")).apply();
                        languageHelper.prefsEditor.putBoolean("mXDBlockIPV6", jResponse.getBoolean("mXDBlockIPV6")).apply();

                        languageHelper.prefsEditor.putString("lang_content", jResponse.getJSONObject("lang_content").toString()).apply();
                        languageHelper.prefsEditor.putString("lang_list", String.valueOf(jResponse.getJSONArray("lang_list"))).apply();

                        // Every setting is written with its own apply call.
                        languageHelper.prefsEditor.putInt("wait_switch_ads", jResponse.getInt("wait_switch_ads")).apply();

                        try {
                            languageHelper.setLanguageContent(new JSONObject(languageHelper.prefs.getString("lang_content", "")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The language list appears only on the first successful initialize, and
                        // only if the server asks.
                        if (!languageHelper.prefs.getBoolean("Language_chosen", false)) {
                            languageHelper.prefsEditor.putBoolean("Language_chosen", true).apply();
                            if (jResponse.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                                languageHelper.showLanguageDialog();
                            }
                        }

                        languageHelper.prefsEditor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admobObject.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", admobObject.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", admobObject.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", admobObject.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", admobObject.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", admobObject.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", admobObject.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_Connecting_AdmobInterstitial", admobObject.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", admobObject.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();
                        languageHelper.prefsEditor.putInt("max_count_run_onresume", jResponse.getInt("max_count_run_onresume")).apply();
                        languageHelper.prefsEditor.putBoolean("force_stop_other_vpn", jResponse.getBoolean("force_stop_other_vpn")).apply();

                        languageHelper.prefsEditor.putInt("time_wait_splash_new", jResponse.getInt("time_wait_splash_new")).apply();
                        languageHelper.prefsEditor.putInt("time_wait_progress_new_bc", jResponse.getInt("time_wait_progress_new_bc")).apply();
                        languageHelper.prefsEditor.putInt("time_wait_progress_new_ac", jResponse.getInt("time_wait_progress_new_ac")).apply();
                        languageHelper.prefsEditor.putInt("time_wait_progress_new_dc", jResponse.getInt("time_wait_progress_new_dc")).apply();
                        languageHelper.prefsEditor.putInt("time_wait_progress_new_rw", jResponse.getInt("time_wait_progress_new_rw")).apply();
                        languageHelper.prefsEditor.putBoolean("splash_vpn", jResponse.getBoolean("splash_vpn")).apply();
                        languageHelper.prefsEditor.putBoolean("loop_check_show", jResponse.getBoolean("loop_check_show")).apply();

                        languageHelper.prefsEditor.putBoolean("Enable_AdmobOpenApp", admobObject.getBoolean("Enable_AdmobOpenApp")).apply();
                        languageHelper.prefsEditor.putString("AppOpenUnitId", admobObject.getString("AppOpenUnitId")).apply();

                        languageHelper.prefsEditor.putBoolean("show_custom_ads", jResponse.getBoolean("show_custom_ads")).apply();
                        languageHelper.prefsEditor.putString("CustomAds_full_url", jResponse.getString("CustomAds_full_url")).apply();
                        languageHelper.prefsEditor.putString("CustomAds_full_img", jResponse.getString("CustomAds_full_img")).apply();
                        languageHelper.prefsEditor.putString("CustomAds_full_id", jResponse.getString("CustomAds_full_id")).apply();

                        languageHelper.prefsEditor.putString("notification", jResponse.getString("notification")).apply();
                        languageHelper.prefsEditor.putBoolean("ShowAds_WhenVpnDisabled", jResponse.getBoolean("ShowAds_WhenVpnDisabled")).apply();

                        // Shows the update sheet when the installed version is older than
                        // last_version.
                        checkAppVersion(jResponse.getInt("last_version"), jResponse.getBoolean("update_force"), jResponse.getString("update_url"));

                        languageHelper.prefsEditor.putBoolean("show_custom_ads_native", jResponse.getBoolean("show_custom_ads_native")).apply();
                        languageHelper.prefsEditor.putString("CustomAds_native_img", jResponse.getString("CustomAds_native_img")).apply();
                        languageHelper.prefsEditor.putString("CustomAds_native_url", jResponse.getString("CustomAds_native_url")).apply();
                        languageHelper.prefsEditor.putString("share_content", jResponse.getString("share_content")).apply();
                        languageHelper.prefsEditor.putString("share_url", jResponse.getString("share_url")).apply();

                        languageHelper.prefsEditor.putString("support_url", jResponse.getString("support_url")).apply();
                        languageHelper.prefsEditor.putString("privacy_url", jResponse.getString("privacy_url")).apply();

                        // open_message is shown only when it is not "empty", the open count is a
                        // multiple of three, and it differs from the last message shown.
                        if (!jResponse.getString("open_message").equals("empty")) {
                            if (languageHelper.prefs.getInt("open_main_app", 1) % 3 == 0) {
                                if (!languageHelper.prefs.getString("last_open_message", "").equals(jResponse.getString("open_message"))) {
                                    showMessageDialog(jResponse.getString("open_message"));
                                    languageHelper.prefsEditor.putString("last_open_message", jResponse.getString("open_message")).apply();
                                }
                            }
                        }

                        // All views are translated again with the new language content.
                        languageHelper.translateViews(findViewById(R.id.parent));

                        // The flag image of the current language is loaded into the language
                        // button at 100 by 100.
                        Picasso.get().load(getLanguageImage()).resize(100,100).into((ImageView) findViewById(R.id.IMG_Language));

                        // In splash VPN mode with no tunnel up, the connect search starts at once.
                        if (!isVpnActive() && !startTunnel) {
                            if (languageHelper.prefs.getBoolean("splash_vpn", false)) {
                                stopVpn();

                                startConnectionFlow();
                            }
                        }
                    } else {
                        // The progress bar hides and handleResponse runs one second later.
                        splashProgress.setVisibility(View.GONE);
                        new Handler().postDelayed(() -> handleResponse(jResponse, vpnModeSplash), 1000);
                        Log.e("#####->","Error Domain");

                    }
                } catch (Exception ex) {
                    // Parse or missing-key errors also retry with the next host after one second.
                    splashProgress.setVisibility(View.GONE);
                    new Handler().postDelayed(() -> handleException(vpnModeSplash, ex), 1000);
                }
                // Runs after every response, successful or not, and ends with a consent request.
                updateAdMetadata();
            }

            // Shows the server's error body as a toast, then retries with the next host.
            private void handleResponse(JSONObject jResponse, boolean startTunnel) {
                try {
                    Toast.makeText(getApplicationContext(), jResponse.getString("body"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initializeServer(getDomain(false), startTunnel);
            }

            // Retries with the next host, then logs the exception.
            private void handleException(boolean startTunnel, Exception ex) {
                initializeServer(getDomain(false), startTunnel);
                Log.e("#####->","Error Domain: " + ex);
            }
        });


    }

    /**
     * First of three timed status texts; each schedules the next after statusStep on
     * splashHandler.
     */
    private void showGettingServersStatus(int statusStep) {
        statusTypewriter.animateText(languageHelper.translate("Getting Servers") + " . . .");
        splashHandler.postDelayed(() -> showInitializingStatus(statusStep), statusStep);
    }

    private void showInitializingStatus(int statusStep) {
        statusTypewriter.animateText(languageHelper.translate("Initializing") + " . . .");
        splashHandler.postDelayed(() -> showSuccessStatus(), statusStep);
    }

    private void showSuccessStatus() {
        statusTypewriter.animateText(languageHelper.translate("Success"));
    }

    /**
     * Gets VPN consent and then starts the engine through onActivityResult with code 70 for
     * OpenVPN or 71 for v2ray.
     */
    private void startVpnPermission(String whichVpn) {
        int requestCode = 70;
        // Both "rayvpn" and "ray_vpn" select v2ray.
        if (whichVpn.equals("rayvpn") || whichVpn.equals("ray_vpn")) {
            requestCode = 71;
        }

        // A non-null intent means consent is still needed; otherwise onActivityResult is called
        // directly with RESULT_OK.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            permissionRequested = true;
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(vpnIntent, requestCode);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    public void startVpnOfType(String whichVpn) {
        runOnUiThread(() -> startVpnPermission(whichVpn));
    }

    /**
     * Cleans up when the app is not in front: cancels some connects, closes an unattended checker,
     * exits during a splash connection, and shows a disconnected notification; it returns at once
     * when resumed.
     */
    final void handleAppExit() {
        if (lifecycleState.equals("resume")) {
            return;
        }

        // A connect still in progress is stopped only for users who opened the app more than
        // twice.
        if (connectionState.equals("connecting") && languageHelper.prefs.getInt("open_app", 0) > 2) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
        }

        // A checker left open without an ad on screen is closed along with the connection.
        if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
            Log.e("------>", adShowing + "::::");
            if (!adShowing) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception e) {}

                try {
                    connectionCheckDialog.dismiss();
                } catch (Exception e) {}

                hideToast();
            }
        }

        // A splash connection with no ad and no permission screen ends the whole process after
        // stopping the engines.
        if ((splashMode || connectingFromSplash) && !adShowing && !permissionRequested) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}

            Runtime.getRuntime().exit(0);
        }

        // With no tunnel up the notification tells the user they are disconnected; errors are only
        // logged.
        if (!isVpnActive() && !permissionRequested && !adShowing){
            try {
                VpnBaseActivity.openVpnService.showNotification(languageHelper.translate("title notification disconnected"), languageHelper.translate("body notification disconnected"), this);
            } catch (Exception ex){
                Log.e("888888>",ex+":");
            }
        }

        // adShowing is cleared so the next exit check starts fresh.
        if(adShowing){
            adShowing = false;
        }
    }

    /**
     * Marks the UI disconnected, then stops v2ray, the tunnel manager and OpenVPN; for a splash
     * connection it stops after the UI step and leaves the engines running.
     */
    public void stopVpn() {
        try {
            getInstance().setDisconnected();
        } catch (Exception exception) {
        }
        // This early return is what keeps a splash tunnel alive across the hand-over to the main
        // screen.
        if (connectingFromSplash) { return; }

        try {
            V2rayController.stopV2ray(this);
        } catch (Exception ex){
            Log.e("=========>",ex+":::");
        }
        // Each engine is stopped in turn; a v2ray error is logged, and OpenVPN is stopped only
        // when its service and management interface exist.
        TunnelManager.stop(this);
        OpenVPNService service = VpnBaseActivity.openVpnService;
        if (service != null && service.getManagement() != null) {
            VpnBaseActivity.openVpnService.getManagement().stopVPN(false);
        }
    }

    /**
     * Initializes the ads SDK once a FairBidUnitId is stored; without it the method returns and
     * the callback is never called.
     */
    private void initFairBidAds(AdsInitCallback callback) {
        if (languageHelper.prefs.getString("FairBidUnitId","empty").equals("empty")){
            return;
        }
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();
        }
        // The flag is set before initialization completes, so parallel callers do not start a
        // second initialization.
        adsInitialized = true;
        updateAdMetadata();
        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                callback.onResult(true);
            }
        });
    }

    /**
     * Writes the stored AppUnitId into the application ID entry of the package metadata bundle it
     * reads, logging the value before and after, then asks for consent.
     */
    private void updateAdMetadata() {

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Log.e("****>", "Name Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
            // A missing metadata bundle throws NullPointerException, which the second catch logs.
            ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", languageHelper.prefs.getString("AppUnitId", "null"));
            Log.e("****>", "ReNamed Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        requestConsent();
    }

    /**
     * Opens the disconnect dialog on the UI thread unless the activity is finishing.
     */
    private void showDisconnectPrompt() {
        if(isFinishing()){ return; }

        runOnUiThread(() -> showDisconnectDialog());
    }

    /**
     * Returns at once if the activity is gone; otherwise schedules the interstitial show on the UI
     * thread.
     */
    public void showAdDelayed(final int delayMs, String type, boolean dismiss) {
        if(!activityActive){
            Log.e("========>","returned");
            return;
        }

        runOnUiThread(() -> showInterstitialDelayed(type, delayMs));
    }

    /**
     * Decrypts a ray config in two layers, first with dotted keys from a new Secrets object and
     * then through decryptConfig, and stores it as last_ray_config; a second-layer failure
     * restarts the app.
     */
    private void saveRayConfig(String config) {
        Secrets secret = new Secrets();
        String decrypted = CryptoUtil.decrypt(secret.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secret.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secret.get294ef20e05970de0c3cecab7e7456f65(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                config,
                secret.getfb39e04e45558c0481b428be4277f04c(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secret.getf592b0b72720d22def62f7f174831e74(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secret.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoUtil.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        String rayConfig;
        try {
            // Only the second layer is guarded; an exception in the first call reaches the caller,
            // where applyConfigAndConnect's catch absorbs it.
            rayConfig = decryptConfig(decrypted);
        } catch (Exception ex) {
            getInstance().restartApp();
            return;
        }

        languageHelper.prefsEditor.putString("last_ray_config", rayConfig).apply();
    }

    /**
     * Schedules this activity to open 100 ms later and ends the process; the alarm relaunches it.
     */
    public void restartApp() {
        try {
            // FLAG_CANCEL_CURRENT replaces any earlier pending restart, and FLAG_IMMUTABLE is
            // needed on recent platform levels.
            PendingIntent pending = PendingIntent.getActivity(this, 123456, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
            System.exit(0);
        } catch (Exception ex) {
            Log.e("==========>",ex+"::");
        }
    }

    /**
     * Intent used to bring this activity to front, without a second copy when it is already on
     * top.
     */
    @Override
    public Intent getMainIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Syncs the window mode, cancels the background check, exits on a rooted device, runs a
     * deferred disconnect, matches the UI to the engines, and restarts after too many resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setupSplashVisibility();

        activityActive = true;
        // Returning within fifteen seconds cancels the background check posted by onPause.
        resumeHandler.removeCallbacksAndMessages(null);

        try {
            // Any of the three root checks ends the process.
            if (isRootedByFiles() || isRootedByShell() || hasRootApps()) {
                Runtime.getRuntime().exit(0);
                finish();
            }
        } catch (Exception exception) { }

        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // A disconnect that fired while paused runs two seconds after return.
        if (disconnectPending) {
            new Handler().postDelayed(() -> disconnectAndClose(), 2000);
        }

        if (isVpnActive() ) {
            setConnected();
        }else if (isVpnOrConnecting()) {
            setConnecting();
        }else{
            setDisconnected();
        }

        // With the default 8, the eighth resume restarts the app.
        maxResumeCount = languageHelper.prefs.getInt("max_count_run_onresume", 8);
        if (++resumeCount >= maxResumeCount) {
            restartApp();
        }

        // Show_Ads_OnResume shows the normal interstitial on each resume.
        if(new LanguageHelper(MainActivity.this).prefs.getBoolean("Show_Ads_OnResume", false)) {
            scheduleAd(0, "All", false);
        }
    }

    /**
     * Marks the app paused, so ping and connect callbacks tear down instead of connecting, and
     * posts the background check fifteen seconds later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";

        resumeHandler.postDelayed(this::checkAppInBackground, 1000 * 15);
    }

    /**
     * Runs AppExitTask on the UI thread when the fifteen seconds pass without a resume.
     */
    private void checkAppInBackground() {
        runOnUiThread(new AppExitTask(this));
    }

    /**
     * Marks the activity dead before handleAppExit so ad and connect callbacks stop touching
     * views, then unregisters the receiver, releases the service and closes dialogs.
     */
    @Override
    protected void onDestroy() {
        activityActive=false;
        lifecycleState = "pause";

        handleAppExit();

        // The receiver is registered in onCreate, so this pairs with that registration.
        if (statsReceiver != null) {
            unregisterReceiver(statsReceiver);
        }

        Log.e("========>", "onDestroy");
        ActivityWatcher.unregister(this);

        // releaseService comes from the base activity and runs before the dialogs are closed.
        releaseService();

        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception e) { }
        try {
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        } catch (Exception ex) { }

        // Clearing the pending trio stops a late ad callback from running a step of this destroyed
        // activity.
        try {
            pendingAdAction = null;
            pendingHandlers = new ArrayList<>();
            pendingAdType = null;
        } catch (Exception ex){}

        super.onDestroy();
    }

    /**
     * Handles the update flow result (124) and, on RESULT_OK, starts OpenVPN (70) or v2ray (71)
     * after consent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled update shows a reminder and checks again when allowed; a failure always
        // checks again.
        if (requestCode == 124) { // UPDATE
            if (resultCode == Activity.RESULT_CANCELED){
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (canRetryUpdate) {
                    loadAppUpdateInfo();
                }
            }
            else if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                loadAppUpdateInfo();
            }
        }

        // Engine starts happen only with RESULT_OK, so a refused consent leaves everything
        // stopped.
        if (resultCode == Activity.RESULT_OK) {

            // OpenVPN starts with the profile prepared in applyConfigAndConnect.
            if (requestCode == 70) { // OPENVPN
                VPNLaunchHelper.startOpenVpn(getProfile(), MainActivity.this);
            } else if (requestCode == 71) { // RAY OPENVPN
                // v2ray starts with the routing and config stored in preferences, the config
                // normally written by saveRayConfig.
                V2rayController.startV2ray(this,"World",languageHelper.prefs.getString("xd_v2ray_routing",""),languageHelper.prefs.getString("last_ray_config",""),null);

                // v2ray has no connected callback here, so onVpnConnected is called one and a half
                // seconds later.
                new Handler().postDelayed(() -> notifyVpnConnected(), 1500);
            }
        }
    }

    /**
     * Static bridge from the delayed runnable to the current activity.
     */
    private static void notifyVpnConnected() {
        getInstance().onVpnConnected();
    }

    private AppUpdateManager updateManager;

    /**
     * Asks the Play update manager for update info; failures are only logged.
     */
    private void loadAppUpdateInfo() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(result -> handleUpdateInfo(result)).addOnFailureListener(exception -> logError(exception));
    }

    private void handleUpdateInfo(AppUpdateInfo result) {
        // Read as a flexible update being available, or an update already in progress; either
        // starts the flow.
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) || (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) { startUpdateFlow(result); }
    }

    private static void logError(Exception exception) { Log.e("===========>", exception.toString()); }

    /**
     * Starts the flexible update flow with request code 124, handled in onActivityResult.
     */
    private void startUpdateFlow(AppUpdateInfo result) {
        try {
            // Store version 310 and versionCode 296 give 300 at least 296, so a cancelled update
            // may check again.
            if ((result.availableVersionCode() - 10)>=versionCode){ canRetryUpdate = true; }
            updateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, this, 124);
        }catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

}
