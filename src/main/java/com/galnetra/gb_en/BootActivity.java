package com.galnetra.gb_en;

public class BootActivity extends MTFPActivity {
    static {
        // Loaded once when the class initializes, before any constructor runs.
        System.loadLibrary("AndroidGUNSBoot");
    }

    public BootActivity() {
        super("libGUNS.so");
        setClientsToUse(11);
    }
}
