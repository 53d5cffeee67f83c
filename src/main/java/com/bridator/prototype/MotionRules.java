/*
 * Turns raw body and weapon ids into a mode name, and picks the most specific animation key
 * present in a resource set. Fallbacks run through the same mode, then horse, then general, and ""
 * is returned when none match.
 */
package com.bridator.prototype;

import java.util.ArrayList;
import java.util.Set;

final class MotionRules {
    static final int COMBO_FIRST = 14;

    /**
     * The weapon id counts only for body 1; for body 28 holding weapon 4, candidate is used
     * instead. Every other case, and unlisted ids such as 6, gives "general".
     */
    static String weaponMode(int bodyId, int weaponId, int candidate) {
        int weapon;
        if (bodyId == 28 && weaponId == 4) weapon = candidate;
        else if (bodyId == 1) weapon = weaponId;
        else weapon = -1;
        return switch (weapon) {
            case 0 -> "onehand_sword";
            case 1 -> "dualhand_sword";
            case 2 -> "bow";
            case 3 -> "twohand_sword";
            case 4 -> "bell";
            case 5 -> "fan";
            case 7 -> "claw";
            default -> "general";
        };
    }

    static String pick(Set<String> resources, String mode, String motion, int skill, int combo) {
        if (motion.startsWith("skill")) {
            // A skill motion first tries "motion:skill", then the bare motion name, before the
            // usual path-style fallbacks.
            if (skill > 0 && resources.contains(motion + ":" + skill)) return motion + ":" + skill;
            if (resources.contains(motion)) return motion;
        }
        ArrayList<String> candidates = new ArrayList<>();
        // Combo numbers 14 to 21 map to attack1 to attack8; combo 16 gives "attack3". For mode
        // horse_bow, motion run and no combo, the order is horse_bow/run, horse_bow/walk,
        // horse/run, horse/idle, horse_bow/idle, general/run, general/idle.
        if (motion.equals("attack") && combo >= COMBO_FIRST && combo < COMBO_FIRST + 8)
            candidates.add(mode + "/attack" + (combo - COMBO_FIRST + 1));
        candidates.add(mode + "/" + motion);
        if (motion.equals("run")) candidates.add(mode + "/walk");
        if (motion.equals("walk")) candidates.add(mode + "/run");
        if (mode.startsWith("horse")) { candidates.add("horse/" + motion); candidates.add("horse/idle"); }
        if (motion.equals("dead") || motion.startsWith("damage")) candidates.add("general/" + motion);
        candidates.add(mode + "/idle");
        candidates.add("general/" + motion);
        candidates.add("general/idle");
        for (String candidate : candidates) if (resources.contains(candidate)) return candidate;
        return "";
    }
}
