/*
 * Exposes a Capacitor plugin named Hub whose open method starts ConnectedHubActivity on the UI
 * thread and resolves the call right after starting it, without waiting for a result.
 */
package com.lorrivik.simsync;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Hub")
public class HubPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            getActivity().startActivity(new Intent(getActivity(), ConnectedHubActivity.class));
            call.resolve();
        });
    }
}
