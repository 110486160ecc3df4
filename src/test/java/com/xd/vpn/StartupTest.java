package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends AppTestBase {

    @Test
    public void startInitializesFromServerAndShowsMainScreen() {
        launchToMain();
        assertTrue(activity.languageHelper.prefs.getString("server_list", "").startsWith("["));
        assertEquals("initialize", server.received.get(0).get("command"));
    }
}
