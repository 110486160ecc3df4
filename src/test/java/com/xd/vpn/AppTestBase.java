package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import configserver.ConfigServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app as Android would under Robolectric, against the local config server: the
 * application, the OpenVPN service binding, the launcher activity and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ConfigServer server;
    static Map<String, Object> defaults;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /** The running tunnel service of this test, as Android keeps it between start and stop. */
    private XD_TUNNEL tunnel;

    /** Process exits the app asked for since the last reset; the exit itself is refused. */
    static volatile int exits;

    @BeforeClass
    public static void startServer() throws Exception {
        // The app's host list names port 18080: another test run on this machine may hold it for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = ConfigServer.start(18080);
                defaults = new HashMap<>(server.settings);
            } catch (java.net.BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) { }

            @Override
            public void checkExit(int status) {
                exits++;
                throw new SecurityException("exit(" + status + ") refused in tests");
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        System.setSecurityManager(null);
    }

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        server.settings.clear();
        server.settings.putAll(defaults);
        server.received.clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        V2rayController.stopV2ray(app);
        MainActivity.connectStartTime = null;
        exits = 0;
        ShadowVpnService.setPrepareResult(null);
        // Frames follow the clock: the spinning connect icon would otherwise race it in each step.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
    }

    @After
    public void tearDownHost() {
        for (ActivityController<MainActivity> launchedController : launched) {
            try {
                launchedController.pause().stop().destroy();
            } catch (Throwable ignored) {
                // a refused exit or an already finished activity
            }
        }
        try {
            if (tunnel != null) {
                tunnel.stopTunnel();
            }
        } catch (Exception ignored) {
        }
    }

    /** Launches the activity and waits until the splash has given way to the main screen. */
    protected MainActivity launchToMain() {
        launch();
        assertTrueWithin("main screen shown", 30000,
                () -> activity.findViewById(it.versus.vpn.R.id.linear_main).getVisibility() == View.VISIBLE);
        return activity;
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper for the given app time, letting background threads answer meanwhile. */
    protected void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    protected boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis; t += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    protected void assertTrueWithin(String what, long maxMillis, BooleanSupplier condition) {
        if (!runUntil(condition, maxMillis)) {
            throw new AssertionError(what + " not reached in " + maxMillis + " ms");
        }
    }

    private void step() {
        startRequestedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops and starts the tunnel service as the app asked, as Android's service manager would: a
     * stopped service is destroyed, and the next start creates a new one.
     */
    private void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (tunnel != null && XD_TUNNEL.class.getName().equals(intent.getComponent().getClassName())) {
                XD_TUNNEL stopped = tunnel;
                tunnel = null;
                stopped.onDestroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (XD_TUNNEL.class.getName().equals(intent.getComponent().getClassName())) {
                if (tunnel == null) {
                    tunnel = Robolectric.buildService(XD_TUNNEL.class, intent).create().get();
                }
                tunnel.onStartCommand(intent, 0, 1);
            }
        }
    }
}
