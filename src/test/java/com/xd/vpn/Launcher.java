package com.xd.vpn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: launches the app under Robolectric against the local servers, runs
 * it through the splash and prints what the screen shows. With -Dconnect=true it then taps connect
 * and prints the screen again once the tunnel is up. Not part of the test run (no Test suffix).
 */
public class Launcher extends AppTestBase {

    @Test
    public void start() throws org.json.JSONException {
        launchToMain();
        System.out.println("=== main screen ===");
        print(activity.findViewById(it.versus.vpn.R.id.parent), "");
        org.json.JSONArray servers = new org.json.JSONArray(activity.languageHelper.prefs.getString("server_list", ""));
        System.out.println("server list from " + server.received.get(0).get("command") + ": " + servers.length() + " servers");
        for (int i = 0; i < servers.length(); i++) {
            System.out.println("  " + servers.getJSONObject(i).getString("ip") + (servers.getJSONObject(i).getBoolean("only_splash") ? " (splash only)" : ""));
        }
        if (Boolean.getBoolean("connect")) {
            activity.findViewById(it.versus.vpn.R.id.Connection_VPN_Manager).performClick();
            runUntil(() -> activity.connectionState.equals("connected"), 40000);
            System.out.println("=== after connect (" + activity.connectionState + ") ===");
            print(activity.findViewById(it.versus.vpn.R.id.parent), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RadioButton) {
            System.out.println(indent + "(" + (((RadioButton) view).isChecked() ? "x" : " ") + ") " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
