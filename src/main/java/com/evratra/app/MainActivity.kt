package com.evratra.app

import android.os.Bundle

import com.getcapacitor.BridgeActivity

// The app's start: the Capacitor bridge, with the FocusService plugin registered before it loads.
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FocusServicePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
