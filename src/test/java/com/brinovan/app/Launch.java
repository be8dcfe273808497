/*
 * Starts MainActivity with no intent and prints the loaded URL, the WebView user agent and whether
 * each of five plugins is registered. It then reports a validated network and prints the URL
 * again; it prints only and asserts nothing.
 */
package com.brinovan.app;

import org.junit.Test;

/**
 * The start example (mvn test -Dtest=Launch): Robolectric plays the phone and starts the app
 * offline, then reports a validated network, printing what the app shows.
 */
public class Launch extends AppTest {

    @Test
    public void start() {
        MainActivity activity = start(null);
        System.out.println("url: " + url(activity));
        System.out.println("user agent: " + activity.getBridge().getWebView().getSettings().getUserAgentString());
        for (String plugin : new String[] {"ContactsPicker", "BrinoVanDeviceSettings", "BrinoVanPush",
                "BrinoVanGallery", "BrinoVanSecure"}) {
            System.out.println("plugin " + plugin + ": " + (activity.getBridge().getPlugin(plugin) != null));
        }

        networkBack(activity, true);
        System.out.println("url: " + url(activity));
    }
}
