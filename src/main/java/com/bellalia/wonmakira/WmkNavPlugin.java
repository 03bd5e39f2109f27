/*
 * Gives the JavaScript side a plugin named WmkNav that keeps the screen on, vibrates and drives
 * picture-in-picture (PiP) during navigation. JS calls setNavigating to set a shared flag.
 * MainActivity reads that flag through isNavigating and pipParams when the user leaves the app,
 * and on Android 12+ the flag becomes the auto-enter setting pushed with
 * setPictureInPictureParams. Window and PiP changes run on the UI thread. onPip turns PiP changes
 * reported by MainActivity into "pip" events for JS listeners.
 */
package com.bellalia.wonmakira;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Rational;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Plugin natif Wmk* : mini-fenêtre PiP en navigation + réveil écran + vibration.
@CapacitorPlugin(name = "WmkNav")
public class WmkNavPlugin extends Plugin {

    /**
     * Marked volatile because it is written on the plugin call thread and read in UI-thread
     * runnables and activity callbacks.
     */
    private volatile boolean navigating = false;

    public boolean isNavigating() {
        // True only when JS marked navigation active and the device supports PiP, so it is false
        // whenever no activity is attached.
        return navigating && supportsPip();
    }

    boolean supportsPip() {
        Activity a = getActivity();
        return a != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Needs API 26 or later, and callers check this first. The 3:4 ratio keeps the window
     * portrait. On Android 12+, auto-enter follows the flag, so after setNavigating with false the
     * pushed params turn it off.
     */
    PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(3, 4)); // portrait
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(navigating);   // PiP auto à la sortie
            b.setSeamlessResizeEnabled(false);   // pas de redimensionnement fluide
        }
        return b.build();
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing "on" defaults to true, so a bare call turns screen wake on.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        Activity a = getActivity();
        if (a == null) { call.reject("Activité indisponible"); return; }
        a.runOnUiThread(() -> {
            if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void setNavigating(PluginCall call) {
        // The flag is set before the activity check, so it changes even when the call is then
        // rejected.
        navigating = Boolean.TRUE.equals(call.getBoolean("active", false));
        Activity a = getActivity();
        if (a == null) { call.reject("Activité indisponible"); return; }
        a.runOnUiThread(() -> {
            // "pip" is false when PiP is unsupported or setting the params throws. The navigating
            // flag stays set either way.
            boolean ok = supportsPip();
            if (ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { a.setPictureInPictureParams(pipParams()); } catch (Exception e) { ok = false; }
            }
            JSObject r = new JSObject();
            r.put("pip", ok);
            call.resolve(r);
        });
    }

    // Entrée en PiP à la demande du JS
    @PluginMethod
    public void enterPip(PluginCall call) {
        Activity a = getActivity();
        // Resolves with ok false instead of rejecting, so JS only has to test the flag.
        if (a == null || !supportsPip() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return;
        }
        a.runOnUiThread(() -> {
            boolean ok = false;
            try { ok = a.enterPictureInPictureMode(pipParams()); } catch (Exception ignored) {}
            JSObject r = new JSObject(); r.put("ok", ok); call.resolve(r);
        });
    }

    // Vibration : durée unique ou patron de durées (ms)
    @PluginMethod
    public void vibrate(PluginCall call) {
        long[] pattern;
        try {
            // Mode "patron" : durées bornées à [0, 2000] ms ; un délai initial
            // de 0 est ajouté en tête pour que le premier élément du patron
            // soit joué comme vibration (l'index 0 de l'API Vibrator est une pause).
            JSArray arr = call.getArray("pattern");
            // Example: [100, 50, 3000] becomes {0, 100, 50, 2000}, which plays as vibrate 100,
            // pause 50, vibrate 2000.
            if (arr != null && arr.length() > 0) {
                pattern = new long[arr.length() + 1];
                pattern[0] = 0;
                for (int i = 0; i < arr.length(); i++) {
                    pattern[i + 1] = Math.max(0, Math.min(2000, arr.getLong(i)));
                }
            } else {
                // Mode "durée" : une seule vibration (200 ms par défaut).
                Integer ms = call.getInt("pattern");
                // A single number is also read from "pattern". For example, 5000 gives {0, 2000},
                // and an absent value gives {0, 200}.
                pattern = new long[]{0, ms == null ? 200 : Math.max(0, Math.min(2000, ms))};
            }
        } catch (Exception e) {
            // Any parsing failure falls back to one 200 ms vibration.
            pattern = new long[]{0, 200};
        }
        try {
            Vibrator v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm == null ? null : vm.getDefaultVibrator();
            } else {
                v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v != null && v.hasVibrator()) {
                // A repeat index of -1 plays the pattern once. Any failure is swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                else
                    v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
        // Resolves even when there is no vibrator or vibrating failed.
        call.resolve();
    }

    // appelé par MainActivity via l'instance du plugin
    void onPip(boolean active, boolean closed) {
        // MainActivity sets closed to true only when PiP ends while the activity is below STARTED,
        // that is, when the window was dismissed rather than expanded.
        JSObject d = new JSObject();
        d.put("active", active);
        d.put("closed", closed); // fenêtre PiP fermée (✕)
        notifyListeners("pip", d);
    }
}
