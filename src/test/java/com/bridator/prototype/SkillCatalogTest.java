/*
 * Tests SkillCatalog.evaluate, an arithmetic formula evaluator with a variable k that depends on
 * level, and the loading of skill entries from the application context.
 */
package com.bridator.prototype;

import static com.bridator.prototype.SkillCatalog.evaluate;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkillCatalogTest {
    /**
     * The formula doubles as the assertion message, and the tolerance is 1e-12.
     */
    static void check(double want, String formula, int level) { assertEquals(formula, want, evaluate(formula, level), 1e-12); }

    @Test public void precedenceAndLeftToRight() {
        // 8-2-1 is (8-2)-1 = 5 and 12/3/2 is 2, so operators group left to right. A unary minus
        // may follow "*".
        check(14, "2+3*4", 50);
        check(5, "8-2-1", 50);
        check(2, "12/3/2", 50);
        check(-6, "2*-3", 50);
    }

    /**
     * At level 1 and at level 0, k is the fixed .05.
     */
    @Test public void kIsFixedAtLevelOneAndBelow() {
        check(.05, "k", 1);
        check(.05, "k", 0);
    }

    /**
     * Level 30 gives 30/40 = .75. Level 20 gives k .5, so 2·.5 + 1 = 2, and surrounding spaces are
     * ignored.
     */
    @Test public void kIsLevelOver40() {
        check(.75, "k", 30);
        check(2, " 2 * k + 1 ", 20);
    }

    @Test public void kIsCappedAtOne() {
        // Level 41 would give 1.025, which is capped to 1.
        check(1, "k", 41);
    }

    /**
     * An unclosed "(1+2" still evaluates to 3.
     */
    @Test public void parenthesesGroupAndMayStayOpen() {
        check(9, "(1+2)*3", 50);
        check(2, "2*(3-(1+1))", 50);
        check(3, "(1+2", 50);
    }

    /**
     * An unknown name x or a malformed number "1..2" makes the whole result 0, not a partial
     * value.
     */
    @Test public void parseFailureGivesZero() {
        check(0, "2*x+5", 50);
        check(0, "1..2+5", 50);
    }

    /**
     * Expects three entries, fetched by the keys 1 and 3.
     */
    @Test public void loadsShippedSkills() throws Exception {
        SkillCatalog catalog = new SkillCatalog(RuntimeEnvironment.getApplication());
        assertEquals(3, catalog.entries.size());
        SkillCatalog.Skill s = catalog.entries.get(1);
        assertEquals("Wirujące ostrze", s.name);
        // Joins motion, range, cooldown formula, cost formula, offensive and shoot into one string
        // so that a single assertion covers them all.
        assertEquals("1/300/12-4*k/20+40*k/true/false", s.motion + "/" + s.range + "/" + s.cooldown + "/" + s.cost + "/" + s.offensive + "/" + s.shoot);
        assertArrayEquals(new float[] {.3f, .6f}, s.hits, 0);
        assertArrayEquals(new String[] {"icons/skill-1.png"}, s.icons);
        assertEquals(0, catalog.entries.get(3).hits.length);
    }
}
