package com.garvevio.jpapps;

import android.os.Bundle;

import java.io.File;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class jpapps extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        
        // Prefer an updated start page in the data dir if it is newer than the installed APK
        String start_url = Config.getStartUrl();
        String updated_file = getApplicationInfo().dataDir + "/www/start.html";
        // The APK file's modification time serves as the install time. A start page written after
        // it takes precedence over the bundled one.
        long install_time = new File(getApplicationInfo().sourceDir).lastModified();
        long updated_time = new File(updated_file).lastModified();
        // A missing file reports 0, so it can never be newer than the install time.
        if (updated_time > install_time) {
        	start_url =  "file://" + updated_file;
        }
        super.loadUrl(start_url);
    }
    
    
}
