/*
 * A single Robolectric run with no assertions. It starts MainActivity with the server address from
 * the system property "server", idles the main looper once, then prints the text and hint of every
 * visible TextView, each prefixed with its class's simple name.
 */
package com.bridator.prototype;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Runs MainActivity under Robolectric against the server
 * named by -Dserver (default 127.0.0.1) and prints the texts and hints on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent intent = new Intent().putExtra("server", System.getProperty("server", "127.0.0.1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before recursion skips a hidden view's whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.getClass().getSimpleName();
            // Empty texts are skipped, but a hint is printed whenever it is non-null.
            if (text.length() > 0) System.out.println(kind + ": " + text.getText());
            if (text.getHint() != null) System.out.println(kind + " hint: " + text.getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
