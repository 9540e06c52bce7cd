package com.garvevio.jpapps;

import org.apache.cordova.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android starts it, and prints the page its web view
 * loaded. Not a test: run it with mvn -q test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        System.out.println("jpapps loaded " + new App().loadedUrl());
    }
}
