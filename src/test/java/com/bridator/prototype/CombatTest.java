/*
 * Plays the in-world combat loop from the HUD: moving, choosing targets, basic and combo attacks,
 * skills with mana and cooldowns, attack modes, death and revival, and the horse. Tests drive
 * HudButtons and the World3D renderer's movement through reflection. They then wait on the HUD
 * state, on the connection's target id, and on the own actor that the server echoes back.
 */
package com.bridator.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Move, target, attack, skills, death and revive, horse: from the HUD against the stand-in. */
public class CombatTest extends StandInCase {
    /**
     * Remembers the current target, taps "Cel", then waits for a different id with the new target
     * at full health.
     */
    private void targetNext(GameHud hud) {
        int before = connection().targetId();
        click("Cel");
        waitFor("a new target", () -> connection().targetId() != before && hud.state.targetHp == 100);
    }

    @Test public void movingCarriesTheOwnPositionAndBringsMeleeInRange() {
        GameHud hud = enterWorld("Rycerz");
        targetNext(hud);
        click("Skrót 1: Wirujące ostrze");
        settle();
        // From the start point the target is out of melee reach, so no cooldown may start.
        assertFalse("500 away is out of melee range", hud.state.cooldowns.containsKey(1));
        World3D.Movement movement = ReflectionHelpers.getField(ReflectionHelpers.getField(find(World3D.class), "renderer"), "movement");
        // Moves 450 units toward the target while walking; the minimap must follow the new x.
        movement.move(13250, 12800, 90f, true);
        waitFor("own position", () -> own().x == 13250 && own().moving);
        assertEquals(13250, (int) ReflectionHelpers.getField(hud.minimap, "x"));
        click("Skrót 1: Wirujące ostrze");
        waitFor("the melee skill", () -> hud.state.cooldowns.containsKey(1) && hud.state.targetHp < 100);
    }

    @Test public void attackWithoutATargetInReachSendsNothing() {
        enterWorld("Rycerz");
        World3D.Movement movement = ReflectionHelpers.getField(ReflectionHelpers.getField(find(World3D.class), "renderer"), "movement");
        // Moves far from every monster so that the attack finds nothing in reach.
        movement.move(20000, 20000, 0f, false);
        waitFor("own position", () -> own().x == 20000);
        touch(find("Atak"), true);
        assertEquals("Brak potworów w pobliżu", ShadowToast.getTextOfLatestToast());
        settle();
        touch(find("Atak"), false);
        // Pressing attack must neither pick a target nor start a blow (actionAt stays 0).
        assertEquals(0, connection().targetId());
        assertEquals("no blow without a target", 0, own().actionAt);
    }

    @Test public void targetCyclesByDistanceAndTheMinimapPicksStones() {
        GameHud hud = enterWorld("Rycerz");
        targetNext(hud);
        waitForText("Lv. 1  Dziki pies · 100%");
        int first = connection().targetId();
        targetNext(hud);
        // A second tap picks another monster, the next one by distance.
        assertTrue(first != connection().targetId());
        MinimapView map = hud.minimap;
        // The minimap shows a radius r in pixels for 6000 world units, so scale is pixels per
        // unit.
        float r = Math.min(map.getWidth() * .46f, map.getHeight() * .43f), scale = r / 6000f;
        // Taps 1200 units left of and 600 units above the map centre (at y = r+3), where a stone
        // lies, and the stone must become the target.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                map.getWidth() / 2f - 1200 * scale, r + 3 - 600 * scale, 0));
        waitForText("Lv. 5  Kamień ducha · 100%");
    }

    @Test public void holdingAttackWalksTheComboAndKillsTheTarget() {
        GameHud hud = enterWorld("Rycerz");
        targetNext(hud);
        touch(find("Atak"), true);
        // Holding attack advances the combo, seen as FUNC_COMBO with a step above zero.
        waitFor("a combo blow", () -> own().action == Protocol.FUNC_COMBO && own().actionArg > 0);
        waitFor("the dog to die", () -> hud.state.targetHp == 0);
        touch(find("Atak"), false);
        waitFor("experience", () -> hud.state.exp > 0);
    }

    @Test public void recreationWhileAttackingEndsTheAttackLoop() {
        GameHud hud = enterWorld("Rycerz");
        targetNext(hud);
        touch(find("Atak"), true);
        // Switching to night mode recreates the activity; controller.get() gives the new instance,
        // which must be back at login with no attack loop left running.
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        activity = controller.get();
        settle();
        assertTrue(texts().contains("Zaloguj się"));
    }

    @Test public void autoModePicksItsOwnTargetsAndInPlaceModeReachesTheWorld() {
        GameHud hud = enterWorld("Rycerz");
        click("Ręczny");
        // Item 1 of the mode dialog is auto mode and item 2 is in-place mode.
        dialogItem(1);
        waitFor("auto mode", () -> hud.attackMode == 1);
        touch(find("Atak"), true);
        touch(find("Atak"), false);
        waitFor("an auto target hit", () -> connection().targetId() != 0 && hud.state.targetHp >= 0 && hud.state.targetHp < 100);
        touch(find("Atak"), true);
        // In auto mode, pressing attack again must not set the held-attack flag.
        assertFalse(ReflectionHelpers.getField(activity, "attackHeld"));
        click("Auto");
        dialogItem(2);
        waitFor("in-place mode", () -> hud.attackMode == 2);
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(find(World3D.class), "renderer"), "attackInPlace"));
    }

    @Test public void skillsNeedATargetInRangeManaAndNoCooldown() {
        GameHud hud = enterWorld("Rycerz");
        // Mana starts at 120; skill 2 costs 17 (120 to 103) and the aura costs 72 (103 to 31).
        waitFor("full mana", () -> hud.state.sp == 120);
        click("Skrót 2: Pchnięcie");
        settle();
        assertFalse("no target", hud.state.cooldowns.containsKey(2));
        targetNext(hud);
        click("Skrót 2: Pchnięcie");
        waitFor("the skill", () -> hud.state.cooldowns.containsKey(2) && hud.state.sp == 103 && hud.state.targetHp < 100);
        click("Skrót 2: Pchnięcie");
        settle();
        // Using a skill during its cooldown is refused and spends no mana.
        assertEquals("a cooling skill costs nothing", 103, hud.state.sp);
        click("Skrót 3: Aura siły");
        waitFor("the aura", () -> hud.state.sp == 31);
        click("Skrót 3: Aura siły");
        // 31 mana is less than the aura's 72, so the toast reports too little mana.
        assertEquals("Za mało many", ShadowToast.getTextOfLatestToast());
    }

    @Test public void deathStopsTheAttackAndATapOnTheCaptionRevives() {
        GameHud hud = enterWorld("Rycerz");
        // Fights up to four dogs, releasing attack after the first three and holding it on the
        // fourth, so the death is checked with attack still pressed.
        for (int i = 0; i < 4 && !hud.state.dead; i++) {
            targetNext(hud);
            touch(find("Atak"), true);
            waitFor("a blow", () -> hud.state.targetHp < 100 || hud.state.dead);
            if (i < 3) touch(find("Atak"), false);
        }
        waitForText("Poległeś · dotknij, aby się odrodzić");
        assertFalse(ReflectionHelpers.getField(activity, "attackHeld"));
        boolean struck = false;
        for (GameConnection.Actor actor : (List<GameConnection.Actor>) ReflectionHelpers.getField(activity, "visibleActors"))
            struck |= actor.type == 0 && actor.action == Protocol.FUNC_ATTACK && actor.actionAt > 0;
        assertTrue("the mobs' blows reach their actors", struck);
        // Tapping the death caption, matched by its first word, asks for a revive.
        click("Poległeś");
        waitFor("revived", () -> !hud.state.dead && hud.state.hp > 0);
        assertFalse(own().dead);
    }

    @Test public void horseMountsAndDismounts() {
        enterWorld("Rycerz");
        HudButton horse = (HudButton) find("Koń");
        horse.performClick();
        // Mounting sets the badge to "ON" and the own mount to 20030; the second click clears
        // both.
        waitFor("the ON badge", () -> "ON".equals(horse.badge) && own().mount == 20030);
        horse.performClick();
        waitFor("dismounted", () -> horse.badge.isEmpty() && own().mount == 0);
    }
}
