/*
 * Checks CharacterCreation. validate returns null for an acceptable name, class and gender, or a
 * Polish message otherwise. packet builds the creation packet, or throws IllegalArgumentException
 * with such a message when the slot or the input is bad.
 */
package com.bridator.prototype;

import static com.bridator.prototype.CharacterCreation.packet;
import static com.bridator.prototype.CharacterCreation.validate;
import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterCreationTest {
    static final String NAME24 = "ABCDEFGHIJKLMNOPQRSTUVW9";

    @Test public void nameMustBe2To24AsciiLettersOrDigits() {
        // Refused in turn: null, too short, 25 characters, a space, a non-ASCII letter and an
        // underscore.
        for (String bad : new String[] {null, "A", NAME24 + "X", "Ab c", "\u0141ukasz", "a_b"})
            assertTrue(bad, validate(bad, 0, 0).startsWith("Nick"));
        assertNull(validate("Ab", 0, 0));
        assertNull(validate(NAME24, 0, 0));
    }

    @Test public void classAndGenderMustBeInBounds() {
        // Valid class is 0 to 3 and valid gender is 0 or 1, so each row is just out of range on
        // one side.
        int[][] bad = {{-1, 0}, {4, 0}, {0, -1}, {0, 2}};
        for (int[] b : bad) assertTrue(validate("Ab", b[0], b[1]).startsWith("Wybierz"));
        assertNull(validate("Ab", 3, 1));
    }

    @Test public void packetLayoutWithLittleEndianRace() {
        // The 34 bytes are: header byte 4, the slot, 24 name bytes, one zero byte, then the race
        // as a little-endian value starting at 27, with zeros after it.
        byte[] expected = new byte[34];
        expected[0] = 4;
        expected[1] = 9;
        for (int i = 0; i < 24; i++) expected[2 + i] = (byte) NAME24.charAt(i);
        // Class 2 with gender 1 gives race 6, and class 1 with gender 0 gives race 5, as the next
        // assert shows.
        expected[27] = 6; // Sura (2), gender 1
        assertArrayEquals(expected, packet(9, NAME24, 2, 1));
        assertEquals(5, packet(0, "Ab", 1, 0)[27]); // Ninja, gender 0
    }

    @Test public void packetRefusesBadSlotOrInput() {
        // Slots -1 and 10 are refused, so slots run 0 to 9; the name is checked with validate's
        // message.
        for (int slot : new int[] {-1, 10})
            assertTrue(assertThrows(IllegalArgumentException.class,
                    () -> packet(slot, "Ab", 0, 0)).getMessage().startsWith("Nieprawid"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> packet(0, "A", 0, 0)).getMessage().startsWith("Nick"));
    }
}
