/*
 * Maps a reputation value to one of 15 grades, which index the parallel TITLES and COLORS arrays.
 * It also picks a name colour for other players.
 */
package com.bridator.prototype;

final class NameplateStyle {
    static final int PLAYER = 0xffffd74c, ENEMY_PLAYER = 0xffee36df, GUILD = 0xffefd3ff, LEVEL = 0xff98ff33;
    static final String[] TITLES = {"Rycerski", "Szlachetny", "Dobry", "Przyjazny", "",
            "Agresywny", "Nieuczciwy", "Złośliwy", "Okrutny", "Strażnik",
            "Czempion", "Bohater", "Legendarny", "Mityczny", "Nieśmiertelny"};
    static final int[] COLORS = {0xff00ccff, 0xff0090ff, 0xff5c6eff, 0xff9b9bff, 0xffffffff,
            0xffcf7500, 0xffeb5300, 0xffe30000, 0xffff0000, 0xff3cdc78,
            0xff28e6d2, 0xffffcd46, 0xffff912d, 0xffbe64ff, 0xffff55b4};

    /**
     * Thresholds are tested from high to low. Grades 9 to 14 start at 50000, grades 3 to 0 run
     * from 1000 to 49999, 4 covers 0 to 999, and 5 to 8 are negative. For example, 60000 gives 9,
     * 5000 gives 2 and -5000 gives 6.
     */
    static int grade(int reputation) {
        if (reputation >= 1000000) return 14;
        if (reputation >= 750000) return 13;
        if (reputation >= 350000) return 12;
        if (reputation >= 200000) return 11;
        if (reputation >= 100000) return 10;
        if (reputation >= 50000) return 9;
        if (reputation >= 12000) return 0;
        if (reputation >= 8000) return 1;
        if (reputation >= 4000) return 2;
        if (reputation >= 1000) return 3;
        if (reputation >= 0) return 4;
        if (reputation > -4000) return 5;
        if (reputation > -8000) return 6;
        if (reputation > -12000) return 7;
        return 8;
    }

    static String title(int reputation) {
        return TITLES[grade(reputation)];
    }

    static int titleColor(int reputation) {
        return COLORS[grade(reputation)];
    }

    static int nameColor(int localPlayerId, int actorId) {
        // ENEMY_PLAYER is used only when both ids are positive and different; a non-positive id or
        // the same id gives PLAYER.
        return localPlayerId > 0 && actorId > 0 && localPlayerId != actorId
                ? ENEMY_PLAYER : PLAYER;
    }
}
