/*
 * Stand-in for the world's sky renderer: it draws nothing, the clear colour is the sky.
 */
package com.bridator.prototype;

import org.json.JSONObject;

final class WorldSky {
    void create() {}

    void draw(float[] pv, float[] eye) {}

    void environment(JSONObject environment) {}
}
