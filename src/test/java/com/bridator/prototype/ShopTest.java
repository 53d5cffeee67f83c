/*
 * Drives the item shop in MainActivity against the StandInServer that StandInCase starts. The
 * account begins with 500 coins and 40 marks. The tests confirm a purchase, search the list, and
 * check that offers out of level or price reach are disabled.
 */
package com.bridator.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The item shop against the stand-in. */
public class ShopTest extends StandInCase {
    /**
     * Buy buttons read "Kup" and are found through their content description prefix "Kup: name".
     */
    private Button buy(String name) { return (Button) find("Kup: " + name); }

    @Test public void buysWithConfirmationAndSearches() {
        enterWorld("Rycerz");
        click("Itemshop");
        waitForText("Smocze Monety: 500   ·   Smocze Znaki: 40");
        waitForText("Niebieska mikstura (M) ×10\n40 SM");
        // The purchase only goes through once the confirmation dialog's positive button is
        // pressed. The red potion then lowers 500 coins to 450.
        buy("Czerwona mikstura (M)").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the purchase", () -> find("Smocze Monety: 450") != null);
        type("Szukaj przedmiotu", "zbroja");
        // Searching "zbroja" must hide the blue potion and keep the plate armour.
        waitFor("the search", () -> find("Kup: Niebieska") == null && find("Kup: Zbroja z płytek") != null);
        click("Zamknij");
        waitFor("the shop closed", () -> find("Smocze Monety") == null);
    }

    @Test public void offersOutOfReachStayDisabled() {
        enterWorld("Rycerz");
        click("Itemshop");
        waitForText("Kup: Miecz");
        // The sword needs level 30, so its button stays disabled.
        assertFalse("level 30 offer", buy("Miecz").isEnabled());
        assertTrue(buy("Zbroja z płytek").isEnabled());
        buy("Zbroja z płytek").performClick();
        // The confirmation is clicked without idling the looper. The loop then runs main-looper
        // tasks one at a time, at most 50, until the button reads "Wysłano".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int task = 0; task < 50 && !"Wysłano".contentEquals(buy("Zbroja z płytek").getText()); task++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Wysłano", buy("Zbroja z płytek").getText().toString());
        // The armour costs 30 marks, so 40 becomes 10.
        waitForText("Smocze Znaki: 10");
        int armours = 0;
        // Reads MainActivity's private inventoryItems by reflection and counts vnum 11200,
        // expecting two after the purchase.
        for (GameConnection.InventoryItem item : (java.util.List<GameConnection.InventoryItem>)
                org.robolectric.util.ReflectionHelpers.getField(activity, "inventoryItems")) if (item.vnum == 11200) armours++;
        assertEquals("the bought armour is in the bag", 2, armours);
        // With 10 marks left, the 30-mark armour can no longer be bought.
        assertFalse("30 marks with 10 left", buy("Zbroja z płytek").isEnabled());
        int enabled = 0;
        // Counts enabled buttons whose text is exactly "Kup"; exactly two may remain.
        for (android.view.View view : views())
            if (view instanceof Button && "Kup".contentEquals(((Button) view).getText()) && view.isEnabled()) enabled++;
        assertTrue("the future offer is disabled too", enabled == 2);
    }
}
