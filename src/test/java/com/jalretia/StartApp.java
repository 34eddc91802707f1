/*
 * Starts BankServer, launches MainActivity through MainActivityTest.launch with a null argument,
 * then prints the activity's name, its WebView's last loaded URL, its user agent and the names of
 * the JavaScript interfaces registered on that WebView, and finally stops the server.
 */
package com.jalretia;

import static org.robolectric.Shadows.shadowOf;

import com.jalretia.standin.BankServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * The start command (see README): launches MainActivity through its launcher intent under
 * Robolectric and prints what it shows. Not part of the test run (its name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BankServer bank = BankServer.start();
        System.out.println("bank stand-in: https://online.cu.example and https://bank.example on 127.0.0.1:443");
        MainActivity activity = MainActivityTest.launch(null);
        ShadowWebView web = shadowOf(activity.getWebView());
        // ShadowWebView keeps the registered interfaces in a private map keyed by interface name,
        // so the map is read by reflection under that field name.
        Map<String, Object> interfaces = ReflectionHelpers.getField(web, "javascriptInterfaces");
        System.out.println("MainActivity started: " + activity.getLocalClassName());
        System.out.println("loaded URL: " + web.getLastLoadedUrl());
        System.out.println("user agent: " + activity.getWebView().getSettings().getUserAgentString());
        // Copied into a TreeSet so the names print sorted, whatever order the map iterates in.
        System.out.println("JavaScript interfaces: " + new TreeSet<>(interfaces.keySet()));
        bank.stop();
    }
}
