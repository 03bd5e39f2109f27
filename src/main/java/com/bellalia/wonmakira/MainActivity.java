package com.bellalia.wonmakira;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistrement du plugin natif Wmk* AVANT le init du bridge
        registerPlugin(WmkNavPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Null until the bridge exists or if the plugin is not registered, so callers must check.
     */
    private WmkNavPlugin nav() {
        if (getBridge() == null) return null;
        PluginHandle h = getBridge().getPlugin("WmkNav");
        return h == null ? null : (WmkNavPlugin) h.getInstance();
    }

    // On quitte l'app pendant une navigation → demande la mini-fenêtre PiP
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        WmkNavPlugin n = nav();
        if (n == null || !n.isNavigating()) return;
        // Manual entry only on API 26 to 30; from 31 the auto-enter flag set in pipParams takes
        // over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { enterPictureInPictureMode(n.pipParams()); } catch (Exception ignored) {}
        }
        // Android 12+ (S) : PiP automatique via setAutoEnterEnabled (voir pipParams)
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        WmkNavPlugin n = nav();
        if (n == null) return;
        // Leaving PiP while the activity is below STARTED means the window was dismissed rather
        // than expanded back into the app.
        boolean closed = !isInPiP && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        n.onPip(isInPiP, closed); // closed = fenêtre PiP fermée (✕) ; retour vers l'appli = false
    }
}
