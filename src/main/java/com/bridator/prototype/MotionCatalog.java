/*
 * Loads motions.json from assets into three lookup tables and resolves which number of a combo
 * sequence to use at a given step. weapons maps a weapon id to a mode name. combos maps
 * "outerKey:innerKey" to an int sequence. specialBodies maps "comboId:bodyId" to a mode that
 * overrides the weapon-derived one. combo() chooses the mode, then looks up the sequence under
 * "comboId:mode", so the outer keys of the combos object are matched against combo ids and the
 * inner keys against mode names.
 */
package com.bridator.prototype;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MotionCatalog {
    final Map<String, String> specialBodies = new HashMap<>();
    final Map<Integer, String> weapons = new HashMap<>();
    final Map<String, int[]> combos = new HashMap<>();

    /**
     * Any read or JSON error propagates, so no half-built catalog is returned.
     */
    MotionCatalog(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("motions.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
            JSONObject data = new JSONObject(output.toString("UTF-8"));
            JSONObject weaponData = data.getJSONObject("weapons");
            JSONObject comboData = data.getJSONObject("combos");
            // specialBodies is optional and stays empty if it is absent. weapons and combos are
            // required, and getJSONObject throws if either is missing.
            JSONObject specialData = data.optJSONObject("specialBodies");
            if (specialData != null) for (java.util.Iterator<String> keys =
                    specialData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                specialBodies.put(key, specialData.getString(key));
            }
            for (java.util.Iterator<String> keys = weaponData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Weapon keys must parse as integers, or a NumberFormatException aborts
                // construction.
                weapons.put(Integer.parseInt(key), weaponData.getJSONObject(key).getString("mode"));
            }
            for (java.util.Iterator<String> comboIds = comboData.keys(); comboIds.hasNext(); ) {
                String comboId = comboIds.next();
                JSONObject byMode = comboData.getJSONObject(comboId);
                for (java.util.Iterator<String> modes = byMode.keys(); modes.hasNext(); ) {
                    String mode = modes.next();
                    JSONArray array = byMode.getJSONArray(mode);
                    int[] sequence = new int[array.length()];
                    for (int i = 0; i < sequence.length; i++) sequence[i] = array.getInt(i);
                    combos.put(comboId + ":" + mode, sequence);
                }
            }
        }
    }

    /**
     * Flying always gives "general", and body 201 gives "wedding" whatever the weapon. An unlisted
     * weapon is "general". A positive weaponType makes a horse variant: "bow" becomes "horse_bow"
     * and "general" becomes "horse".
     */
    String mode(int weaponId, int weaponType, boolean flying, int bodyId) {
        if (flying) return "general";
        if (bodyId == 201) return "wedding";
        String mode = weapons.getOrDefault(weaponId, "general");
        if (weaponType > 0) mode = mode.equals("general") ? "horse" : "horse_" + mode;
        return mode;
    }

    int combo(int comboId, int bodyId, int weaponId, int weaponType, int step) {
        // mode() is called with flying false and body 0, so neither of its early rules applies
        // here; a specialBodies entry takes precedence over the result.
        String mode = specialBodies.getOrDefault(comboId + ":" + bodyId,
                mode(weaponId, weaponType, false, 0));
        int[] sequence = combos.get(comboId + ":" + mode);
        // 0 is returned when no sequence exists or it is empty.
        if (sequence == null || sequence.length == 0) return 0;
        // floorMod keeps the index non-negative and wraps it: with length 3, step 4 gives index 1
        // and step -1 gives index 2.
        return sequence[Math.floorMod(step, sequence.length)];
    }
}
