/*
 * Capacitor bridge activity that registers HubPlugin before super.onCreate, so the plugin is
 * registered before the bridge starts.
 */
package com.lorrivik.simsync;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(HubPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
