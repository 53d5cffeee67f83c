/*
 * Drives the app's screens through login, the character list, character creation, entering the
 * world and every way of leaving it, against the local server that StandInCase starts. Each test
 * steers the UI with click, type and login, then blocks on waitForText or waitFor until the
 * expected screen or state shows up. Some tests close that server or open their own ServerSocket
 * on the same loopback port, to fake a server that is down, one that hangs up and one that never
 * answers.
 */
package com.bridator.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Log in, character list, create, enter the world and leave, against the stand-in server. */
public class AccountFlowTest extends StandInCase {
    @Test public void logsInCreatesCharactersAndKeepsTheLogin() {
        login("tester", "haslo123", "1234");
        // A new account with no characters opens on the first-hero prompt, so the first creation
        // decides the kingdom.
        waitForText("Stwórz pierwszego bohatera");
        click("Stwórz postać");
        // This account has three character places; the ten-slot account below shows that the count
        // comes from the server.
        waitForText("Miejsce 1 / 3");
        assertNotNull("first character picks the kingdom", find("Królestwo — wybór dla całego konta"));
        type("Nick postaci", "x");
        click("Utwórz postać");
        // A one-letter nick is refused with the 2–24 length message, the same rule that
        // CharacterCreation.validate enforces.
        waitForText("Nick: 2–24");
        type("Nick postaci", "Rycerz");
        click("Utwórz postać");
        waitForText("Rycerz  ·  poziom 1");
        click("Stwórz postać");
        // After the first character, the kingdom is shown as fixed for the whole account and is no
        // longer a choice.
        waitForText("Królestwo konta");
        // The name differs from "Rycerz" only in case, and it is still refused as already taken.
        type("Nick postaci", "rycerz");
        click("Utwórz postać");
        waitForText("Ta nazwa postaci jest już zajęta.");
        // After a refusal the create button must be enabled again so the user can retry.
        assertTrue(find("Utwórz postać").isEnabled());
        activity.onBackPressed();
        waitForText("Rycerz  ·  poziom 1");
        click("Wyloguj");
        waitForText("Logowanie");
        // Logging out keeps the login name and the device name in the activity's private
        // preferences.
        assertEquals("tester", activity.getPreferences(0).getString("login", null));
        assertNotNull("the device name is kept", activity.getPreferences(0).getString("device", null));
    }

    @Test public void tenSlotAccountOffersTenPlaces() {
        login("druh", "haslo123", "1234");
        click("Stwórz postać");
        waitForText("Miejsce 1 / 10");
    }

    @Test public void refusalsAreShownAndLeadBackToTheForm() {
        // Each row holds login, password, PIN and the refusal text that must appear both on screen
        // and as the latest toast.
        String[][] cases = {{"tester", "zle", "1234", "Nieprawidłowe hasło."},
                {"tester", "haslo123", "9999", "Nieprawidłowy PIN."}, {"nikt", "haslo123", "1234", "Nie ma takiego konta."}};
        for (String[] refused : cases) {
            login(refused[0], refused[1], refused[2]);
            waitForText(refused[3]);
            assertEquals(refused[3], ShadowToast.getTextOfLatestToast());
            click("Wróć do logowania");
            waitForText("Zaloguj się");
        }
        // A one-letter login is refused by the form with "Sprawdź login".
        type("Login", "t");
        click("Zaloguj się");
        waitForText("Sprawdź login");
    }

    @Test public void downClosingAndSilentServersFail() throws Exception {
        // With the server closed nothing listens on the port, so connecting fails outright.
        server.close();
        login("tester", "haslo123", "1234");
        waitForText("Nie można połączyć się z serwerem.");
        click("Wróć do logowania");
        // A bare socket on 28000 with backlog 5 lets connects succeed even when nobody calls
        // accept.
        try (ServerSocket auth = new ServerSocket(28000, 5, InetAddress.getLoopbackAddress())) {
            // The thread accepts exactly one connection and closes it at once, which must give
            // "Serwer zamknął połączenie.".
            Thread closer = new Thread(() -> { try { auth.accept().close(); } catch (Exception ignored) { } });
            closer.start();
            login("tester", "haslo123", "1234");
            waitForText("Serwer zamknął połączenie.");
            click("Wróć do logowania");
            // This second attempt sits in the backlog unaccepted and no bytes arrive, so it must
            // end in the no-answer timeout.
            login("tester", "haslo123", "1234");
            waitForText("Serwer nie odpowiada.");
        }
    }

    @Test public void cancelWhileConnectingReturnsSilently() throws Exception {
        server.close();
        try (ServerSocket auth = new ServerSocket(28000, 5, InetAddress.getLoopbackAddress())) {
            // Bounds the accept below so the test cannot hang for ever if the client never dials.
            auth.setSoTimeout(10000);
            login("tester", "haslo123", "1234");
            try (Socket connected = auth.accept()) {
                // Cancelling while the socket is open but silent must return straight to the form.
                click("Anuluj");
                waitForText("Zaloguj się");
                // Waits long enough for a pending timeout of the cancelled attempt to fire; the
                // null check proves it reports nothing.
                Thread.sleep(9000);
                waitFor("quiet", () -> true);
                assertNull(find("Serwer nie odpowiada."));
            }
        }
    }

    @Test public void entersTheWorldFromEachMainCharacterRecord() {
        // The server sends each of the four main-character records in turn, and each must produce
        // the same HUD state.
        for (int header : new int[]{Protocol.HEADER_GC_MAIN_CHARACTER2_EMPIRE, Protocol.HEADER_GC_MAIN_CHARACTER,
                Protocol.HEADER_GC_MAIN_CHARACTER3_BGM, Protocol.HEADER_GC_MAIN_CHARACTER4_BGM_VOL}) {
            server.mainCharacter = header;
            GameHud hud = enterWorld("Rycerz");
            waitFor("points", () -> hud.state != null && hud.state.maxHp > 0);
            assertEquals("Rycerz", hud.name);
            assertEquals(1, hud.state.level);
            // 12800 is the starting x coordinate the server sends, and the minimap's copy of it
            // proves the position reached the HUD.
            assertEquals(12800, (int) ReflectionHelpers.getField(hud.minimap, "x"));
            assertEquals("Dolina Brzasku", ReflectionHelpers.getField(hud.minimap, "mapName"));
            assertEquals("Straz Brzasku", own().guildName);
            // Logging out at the end of each pass makes the next pass enter the world from a fresh
            // login.
            click("Wyloguj");
        }
    }

    /**
     * Covers four exits: the logout button, the back key, stopping the activity, and the server
     * dropping the connection.
     */
    @Test public void leavingTheWorldReturnsToLogin() {
        enterWorld("Rycerz");
        click("Wyloguj");
        waitForText("Zaloguj się");
        enterWorldAgain();
        activity.onBackPressed();
        waitForText("Zaloguj się");
        enterWorldAgain();
        controller.pause().stop();
        waitForText("Zaloguj się");
        controller.start().resume();
        enterWorldAgain();
        // A dropped connection shows the error with a way back to login and removes the HUD.
        server.close();
        waitForText("Serwer zamknął połączenie.");
        assertNotNull(find("Wróć do logowania"));
        assertFalse(find(GameHud.class) != null);
    }

    private void enterWorldAgain() {
        login("tester", "haslo123", "1234");
        // The row text continues with the level, so the click matches on its leading part.
        click("Rycerz  ·  poziom");
        waitFor("the HUD", () -> find(GameHud.class) != null && find("Cel") != null);
    }
}
