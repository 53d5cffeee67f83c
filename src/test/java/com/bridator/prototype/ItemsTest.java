/*
 * Exercises the inventory and the quick-slot bar from the HUD. It reads the activity's inventory
 * list through reflection and waits for each item's cell or count, and for the own actor's worn
 * weapon, to change after the server answers. Worn cells are numbered after the bag cells, as
 * Protocol.BAG_SLOT_COUNT plus a wear position.
 */
package com.bridator.prototype;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Inventory and quick slots against the stand-in. */
public class ItemsTest extends StandInCase {
    /**
     * Finds the first inventory item with this vnum, or null while the bag has not arrived.
     */
    private GameConnection.InventoryItem item(int vnum) {
        List<GameConnection.InventoryItem> items = ReflectionHelpers.getField(activity, "inventoryItems");
        for (GameConnection.InventoryItem item : items) if (item.vnum == vnum) return item;
        return null;
    }

    @Test public void inventoryUsesEquipsAndTakesOff() {
        enterWorld("Rycerz");
        waitFor("the bag", () -> item(10) != null);
        click("Ekwipunek");
        waitForText("Strona 1 / 5");
        click("Czerwona mikstura (M)");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Using a potion takes the stack from 5 down to 4.
        waitFor("a potion used", () -> item(27001).count == 4);
        click("Miecz");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the sword worn", () -> item(10).cell == Protocol.BAG_SLOT_COUNT + Protocol.WEAR_WEAPON && own().weapon == 10);
        click("Wyposażenie");
        waitForText("Noszone przedmioty");
        click("Miecz");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Taking the sword off moves it back below BAG_SLOT_COUNT and clears the worn weapon.
        waitFor("the sword back in the bag", () -> item(10).cell < Protocol.BAG_SLOT_COUNT && own().weapon == 0);
    }

    @Test public void anItemThatMovedBeforeUseIsNotSent() {
        enterWorld("Rycerz");
        waitFor("the bag", () -> item(11200) != null);
        click("Ekwipunek");
        // Opens the confirm dialog first, then equips the armour directly, so that the dialog's
        // item has moved by the time it is confirmed.
        click("Zbroja z płytek");
        connection().useItem(item(11200));
        waitFor("the armour worn", () -> item(11200).cell == Protocol.BAG_SLOT_COUNT + Protocol.WEAR_BODY);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming finds the cell changed, shows a toast and sends nothing, so the armour stays
        // worn.
        assertEquals("Przedmiot zmienił miejsce", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(Protocol.BAG_SLOT_COUNT + Protocol.WEAR_BODY, item(11200).cell);
    }

    @Test public void quickSlotsFillAssignSwapClearUseAndPersist() {
        enterWorld("Rycerz");
        waitForText("Skrót 3: Aura siły");
        click("Ekwipunek");
        click("Czerwona mikstura (M)");
        // The neutral button assigns the item to a quick slot; list item 3 is slot 4.
        dialogButton(AlertDialog.BUTTON_NEUTRAL);
        dialogItem(3);
        waitForText("Skrót 4: Czerwona mikstura (M)");
        HudButton potion = (HudButton) find("Skrót 4");
        // A potion slot's badge shows the stack count, and it drops to 4 after one use.
        assertEquals("5", potion.badge);
        potion.performClick();
        waitFor("the badge to count down", () -> "4".equals(potion.badge));
        potion.performLongClick();
        dialogItem(1);
        // Long-click item 1 then slot 0 swaps slot 4 with slot 1, so the potion and the skill
        // trade places.
        dialogItem(0);
        waitForText("Skrót 1: Czerwona mikstura (M)");
        waitForText("Skrót 4: Wirujące ostrze");
        find("Skrót 4").performLongClick();
        // Item 3 of the long-click menu clears the slot.
        dialogItem(3);
        waitForText("Skrót 4: Puste pole");
        click("Skrót 5: Puste pole");
        dialogItem(0);
        dialogItem(0);
        waitFor("a skill in slot 5", () -> find("Skrót 5: Puste pole") == null);
        // Logging out and back in must bring back the same slot layout.
        click("Wyloguj");
        enterWorld("Rycerz");
        waitForText("Skrót 1: Czerwona mikstura (M)");
        waitForText("Skrót 4: Puste pole");
    }
}
