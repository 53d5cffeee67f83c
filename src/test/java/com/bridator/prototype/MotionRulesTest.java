/*
 * Tests MotionRules' static functions. weaponMode turns a body, a weapon id and a third argument
 * into a mode name. pick chooses a motion name from a set of available names, trying candidates in
 * a fixed fallback order and returning "" when none is present.
 */
package com.bridator.prototype;

import static com.bridator.prototype.MotionRules.pick;
import static com.bridator.prototype.MotionRules.weaponMode;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class MotionRulesTest {
    static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    /**
     * For body 1, ids 0-8 map by position; both 6 and 8 give "general". The third argument is
     * fixed at 2.
     */
    @Test public void body1MapsWeaponIds() {
        String[] modes = {"onehand_sword", "dualhand_sword", "bow", "twohand_sword", "bell", "fan", "general", "claw", "general"};
        for (int id = 0; id < modes.length; id++) assertEquals(modes[id], weaponMode(1, id, 2));
    }

    /**
     * Body 28 with weapon 4 and third argument 5 gives "fan", while weapon 3 there, or body 2,
     * falls back to "general".
     */
    @Test public void body28WithWeapon4UsesCandidate() {
        assertEquals("fan", weaponMode(28, 4, 5));
        assertEquals("general", weaponMode(28, 3, 5));
        assertEquals("general", weaponMode(2, 0, 0));
    }

    /**
     * Number 5 picks "skill2:5". Number 0 picks the bare name even though "skill2:0" exists, so 0
     * means no number. Number 6 has no entry and also falls back to the bare name. With no bare
     * name, the mode-prefixed "bow/skill2" beats "general/skill2".
     */
    @Test public void skillMotionTriesNumberedThenBareName() {
        Set<String> r = set("skill2:5", "skill2:0", "skill2", "bow/skill2");
        assertEquals("skill2:5", pick(r, "bow", "skill2", 5, 0));
        assertEquals("skill2", pick(r, "bow", "skill2", 0, 0));
        assertEquals("skill2", pick(r, "bow", "skill2", 6, 0));
        assertEquals("bow/skill2", pick(set("bow/skill2", "general/skill2"), "bow", "skill2", 5, 0));
    }

    /**
     * The fifth argument selects attack number combo - 13 in the range 14..21: 14 gives attack1,
     * 16 gives attack3 and 21 gives attack8. Both 13 (number 0) and 22 (number 9, though attack9
     * exists) fall back to the unnumbered "bow/attack".
     */
    @Test public void attackComboPicksNumberedAttack() {
        Set<String> r = set("bow/attack", "bow/attack1", "bow/attack3", "bow/attack8", "bow/attack9");
        assertEquals("bow/attack1", pick(r, "bow", "attack", 0, 14));
        assertEquals("bow/attack3", pick(r, "bow", "attack", 0, 16));
        assertEquals("bow/attack8", pick(r, "bow", "attack", 0, 21));
        assertEquals("bow/attack", pick(r, "bow", "attack", 0, 13));
        assertEquals("bow/attack", pick(r, "bow", "attack", 0, 22));
    }

    /**
     * Each name is removed once it is picked, which exposes the next fallback in order. The bare
     * "run" stays in the set but is never chosen, so the final pick returns "".
     */
    @Test public void horseRunFallsBackInOrder() {
        List<String> order = List.of("horse_bow/run", "horse_bow/walk", "horse/run", "horse/idle",
                "horse_bow/idle", "general/run", "general/idle");
        Set<String> r = new HashSet<>(order);
        r.add("run");
        for (String expected : order) {
            assertEquals(expected, pick(r, "horse_bow", "run", 0, 0));
            r.remove(expected);
        }
        assertEquals("", pick(r, "horse_bow", "run", 0, 0));
    }

    /**
     * Walk tries the same mode's run before its idle.
     */
    @Test public void walkFallsBackToRun() {
        assertEquals("bow/run", pick(set("bow/run", "bow/idle"), "bow", "walk", 0, 0));
    }

    /**
     * Dead and damage_back try general's motion before bow/idle. Stand has no such step, so
     * general/stand is passed over.
     */
    @Test public void deadAndDamageTryGeneralBeforeIdle() {
        Set<String> r = set("bow/idle", "general/dead", "general/damage_back", "general/stand");
        assertEquals("general/dead", pick(r, "bow", "dead", 0, 0));
        assertEquals("general/damage_back", pick(r, "bow", "damage_back", 0, 0));
        assertEquals("bow/idle", pick(r, "bow", "stand", 0, 0));
    }
}
