/*
 * Drives chat, server notices and the friends list against StandInServer through StandInCase's
 * view helpers.
 */
package com.bridator.prototype;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Chat, friends and server notices against the stand-in. */
public class SocialTest extends StandInCase {
    @Test public void chatSendsOnChannelsAndStripsColourCodes() {
        GameHud hud = enterWorld("Rycerz");
        click("Czat");
        // The colour markup around the text must not appear in the shown line.
        type("Napisz wiadomość…", "|cffff0000Witajcie|r");
        click("Wyślij");
        waitForText("Rycerz : Witajcie");
        // A blank message is not sent: after half a second the private chatLines list, read by
        // reflection, still holds one line.
        type("Napisz wiadomość…", "   ");
        click("Wyślij");
        settle();
        assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(activity, "chatLines")).size());
        ((android.widget.Spinner) find("Kanał czatu")).setSelection(1);
        type("Napisz wiadomość…", "zbiórka");
        click("Wyślij");
        waitForText("[Grupa] Rycerz : zbiórka");
        // The HUD's chatText joins the lines with newlines, oldest first.
        assertEquals("Rycerz : Witajcie\n[Grupa] Rycerz : zbiórka", ReflectionHelpers.getField(hud, "chatText"));
    }

    @Test public void noticeIsToastedAndFriendsShowOnlineState() throws Exception {
        enterWorld("Rycerz");
        waitFor("the notice", () -> "Witaj w świecie BridaTor, Rycerz!".equals(ShadowToast.getTextOfLatestToast()));
        click("Znajomi");
        waitForText("○  druh   ·   Offline");
        // A second GameConnection logs in as druh, the other account the server was started with.
        // Its listener is a proxy that answers every call with null. Once it connects, tester's
        // friend entry must switch to online.
        GameConnection friend = new GameConnection("127.0.0.1", 17105, 28000, 1010016, "druh-device",
                (GameConnection.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{GameConnection.Listener.class}, (proxy, method, args) -> null));
        friend.connect("druh", "haslo123".toCharArray(), "1234".toCharArray());
        waitForText("●  druh   ·   Dostępny");
        friend.close();
    }

    /**
     * Restarts the server with only the tester account, so the friends list must be empty.
     */
    @Test public void anAccountWithoutOthersHasNoFriends() throws Exception {
        server.close();
        server = new StandInServer(28000, 17105, "tester:haslo123:1234");
        server.start();
        enterWorld("Rycerz");
        click("Znajomi");
        waitForText("Twoja lista znajomych jest pusta");
    }
}
