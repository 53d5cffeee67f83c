/*
 * Tests MotionCatalog under Robolectric, building it from the application context. Each test
 * except the loading one clears the catalog's weapon, combo and special-body maps and refills them
 * with a small fixture, so the results of mode() and combo() can be traced by hand.
 * loadsShippedMotions builds a fresh catalog and checks the tables it reads at construction.
 */
package com.bridator.prototype;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionCatalogTest {
    MotionCatalog c;

    static MotionCatalog load() throws Exception { return new MotionCatalog(RuntimeEnvironment.getApplication()); }

    /**
     * Clearing all three maps first means only the fixture below decides results. Combo keys are
     * "first argument:mode", and the special-body key "14:30" pairs combo's first and second
     * arguments.
     */
    @Before public void refill() throws Exception {
        c = load();
        c.weapons.clear(); c.combos.clear(); c.specialBodies.clear();
        c.weapons.put(3, "bow");
        c.specialBodies.put("14:30", "fan");
        String[] modes = {"bow", "horse_bow", "horse", "fan", "wedding"};
        int[][] sequences = {{11, 12, 13}, {21, 22}, {31}, {41}, {51}};
        for (int i = 0; i < modes.length; i++) c.combos.put("14:" + modes[i], sequences[i]);
        // An empty sequence is kept on purpose, so that a mode that resolves but has no steps is
        // covered as well as a key that is missing.
        c.combos.put("15:general", new int[0]);
    }

    @Test public void loadsShippedMotions() throws Exception {
        MotionCatalog c = load();
        assertEquals("sword", c.weapons.get(10));
        assertArrayEquals(new int[] {1, 2, 3, 4}, c.combos.get("7:sword"));
        assertTrue(c.specialBodies.isEmpty());
    }

    /**
     * With the third argument false, the fourth argument 201 turns weapon 3 on horse 1 into
     * "wedding" rather than "horse_bow". Setting the third argument wins over both and gives
     * "general".
     */
    @Test public void flyingThenWeddingOverrideTheWeapon() {
        assertEquals("general", c.mode(3, 1, true, 201));
        assertEquals("wedding", c.mode(3, 1, false, 201));
    }

    /**
     * Weapon 3 is "bow" through the table and the unknown 99 is "general". A positive second
     * argument prefixes "horse_", or gives plain "horse" for general, while -1 counts as
     * unmounted.
     */
    @Test public void modeFromWeaponTableWithHorseVariants() {
        assertEquals("bow", c.mode(3, 0, false, 0));
        assertEquals("general", c.mode(99, 0, false, 0));
        assertEquals("horse_bow", c.mode(3, 1, false, 0));
        assertEquals("horse", c.mode(99, 2, false, 0));
        assertEquals("bow", c.mode(3, -1, false, 0));
    }

    /**
     * "14:30" maps to fan, whose sequence starts at 41 even though weapon 3 would pick bow. Second
     * argument 201 has no entry, so bow's first step 11 is used.
     */
    @Test public void specialBodyOverridesComboMode() {
        assertEquals(41, c.combo(14, 30, 3, 1, 0));
        assertEquals(11, c.combo(14, 201, 3, 0, 0));
    }

    @Test public void comboUsesHorseVariants() {
        // Mounted weapon 3 uses "14:horse_bow" {21, 22}, so step 1 is 22. Mounted 99 uses
        // "14:horse" {31}.
        assertEquals(22, c.combo(14, 0, 3, 1, 1));
        assertEquals(31, c.combo(14, 0, 99, 1, 0));
    }

    /**
     * The step is reduced modulo the length of {11, 12, 13}, wrapping negatives from the end: 4
     * becomes index 1 (12), -1 becomes index 2 (13) and -3 becomes index 0 (11).
     */
    @Test public void comboStepWrapsBothWays() {
        assertEquals(12, c.combo(14, 0, 3, 0, 4));
        assertEquals(13, c.combo(14, 0, 3, 0, -1));
        assertEquals(11, c.combo(14, 0, 3, 0, -3));
    }

    /**
     * "15:general" has no steps and body 16 has no combos at all; both give 0 instead of failing.
     */
    @Test public void missingOrEmptySequenceGivesZero() {
        assertEquals(0, c.combo(15, 0, 99, 0, 2));
        assertEquals(0, c.combo(16, 0, 3, 0, 0));
    }
}
