package com.bridator.prototype;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server in-process and drives MainActivity against it through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {
    /**
     * Tests may replace the server (SocialTest does), so stopServer closes whichever one is
     * current.
     */
    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startServer() throws Exception {
        // Accounts are colon-separated as login, password and PIN, and druh carries a fourth
        // field.
        server = new StandInServer(28000, 17105, "tester:haslo123:1234", "druh:haslo123:1234:10");
        server.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("server", "127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @After public void stopServer() {
        // The pause-stop-destroy chain is skipped when the activity has already been destroyed.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        server.close();
    }

    /** Runs the main looper until the condition holds, failing with the screen's texts after 20 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the looper's clock by 20 ms and runs the tasks that come due.
            // The real sleep below gives other threads time to post work between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen: " + texts());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets half a second pass, for checks that something did not happen. */
    void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition depends only on the clock, so every looper round still runs what was
        // posted within the half second.
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    void waitForText(String text) { waitFor(text, () -> find(text) != null); }

    /** Every view in the activity window and in the dialogs shown over it, newest last. */
    List<View> views() {
        // Pre-order over the decor view first, then over the decor of each dialog that is still
        // showing.
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), all);
        return all;
    }

    /** Clicks a button of the newest AlertDialog, or one of its list items. */
    void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs the work posted by the click before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void dialogItem(int index) {
        // Clicks with a null view, passing the index as both position and id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), all);
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
            if (view instanceof HudButton) texts.add(((HudButton) view).label);
        }
        return texts;
    }

    /** The first shown view whose text (or HUD label) contains the given text. */
    View find(String text) {
        // Hidden views are skipped. Text matches by substring, a HUD label only exactly, and a
        // content description by prefix; the first view in pre-order that matches wins.
        for (View view : views()) {
            if (!view.isShown()) continue;
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
            if (view instanceof HudButton && text.equals(((HudButton) view).label)) return view;
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(text)) return view;
        }
        return null;
    }

    <T extends View> T find(Class<T> type) {
        // Unlike find(String), this does not check isShown.
        for (View view : views()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    void click(String text) {
        // Waiting first keeps performClick from running on a null result.
        waitForText(text);
        find(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses (true) or releases a view with a touch at its corner. */
    void touch(View view, boolean down) {
        long now = android.os.SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1) in the view's coordinates, with no meta state.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now,
                down ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The own actor as MainActivity last showed it. */
    GameConnection.Actor own() {
        // Reads the private visibleActors list and matches its entries against World3D's ownId;
        // returns null when no entry matches.
        List<GameConnection.Actor> actors = org.robolectric.util.ReflectionHelpers.getField(activity, "visibleActors");
        for (GameConnection.Actor actor : actors) if (actor.id == find(World3D.class).ownId()) return actor;
        return null;
    }

    GameConnection connection() { return org.robolectric.util.ReflectionHelpers.getField(activity, "connection"); }

    void type(String hint, String value) {
        // The hint must match exactly. When no field matches, the failure lists the screen's
        // texts.
        for (View view : views())
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) { ((EditText) view).setText(value); return; }
        fail("No field " + hint + " in " + texts());
    }

    void login(String login, String password, String pin) {
        type("Login", login);
        type("Hasło", password);
        type("PIN — 4 cyfry", pin);
        click("Zaloguj się");
    }

    /** Logs in as tester, creates the character when the account lacks it, and enters the world. */
    GameHud enterWorld(String nick) {
        login("tester", "haslo123", "1234");
        waitForText("Wybierz postać");
        // The character list shows "nick  ·  poziom"; when the list lacks the nick, the character
        // is created first.
        if (find(nick + "  ·  poziom") == null) {
            click("Stwórz postać");
            type("Nick postaci", nick);
            click("Utwórz postać");
        }
        click(nick + "  ·  poziom");
        // The world counts as entered once a GameHud exists and something shows "Cel".
        waitFor("the HUD", () -> find(GameHud.class) != null && find("Cel") != null);
        return find(GameHud.class);
    }
}
