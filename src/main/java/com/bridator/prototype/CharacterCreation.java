/*
 * Validates a new character's name, class and gender, then builds the fixed 34-byte creation
 * packet. packet() runs validate() first, so any message it returns becomes an
 * IllegalArgumentException. Class and gender select the race id from RACES.
 */
package com.bridator.prototype;

import java.nio.charset.Charset;

final class CharacterCreation {
    final static String[] CLASSES = {"Wojownik", "Ninja", "Sura", "Szaman"};
    final static String[] DESCRIPTIONS = {
        "Siła i walka w zwarciu", "Szybkość, sztylety i łuk",
        "Ostrze i czarna magia", "Zaklęcia i wsparcie"
    };
    // Race ids indexed by class, then gender.
    final static int[][] RACES = {{0, 4}, {5, 1}, {2, 6}, {7, 3}};

    static String validate(String name, int clazz, int gender) {
        if (name == null || !name.matches("[A-Za-z0-9]{2,24}")) {
            return "Nick: 2–24 litery lub cyfry, bez spacji i polskich znaków.";
        }
        // A null result means the input is valid; gender must be 0 or 1.
        return clazz < 0 || clazz >= RACES.length || gender < 0 || gender > 1 ? "Wybierz klasę i płeć postaci." : null;
    }

    static byte[] packet(int slot, String name, int clazz, int gender) {
        String error = validate(name, clazz, gender);
        if (error != null || slot < 0 || slot >= Protocol.PLAYER_PER_ACCOUNT4) throw new IllegalArgumentException(error == null ? "Nieprawidłowe miejsce postaci" : error);
        byte[] packet = new byte[Protocol.TPacketCGCreateCharacter_size];
        packet[0] = Protocol.HEADER_CG_CREATE_CHARACTER; packet[Protocol.TPacketCGCreateCharacter_index] = (byte) slot;
        // The name already matched ASCII letters and digits, so it encodes to at most 24 bytes and
        // fits bytes 2 to 25; the unused bytes stay zero.
        byte[] raw = name.getBytes(Charset.forName("windows-1250"));
        System.arraycopy(raw, 0, packet, Protocol.TPacketCGCreateCharacter_name, raw.length);
        // The race is stored little-endian in bytes 27 and 28; Sura with gender 1 gives 6, written
        // as 06 00.
        int race = RACES[clazz][gender]; packet[Protocol.TPacketCGCreateCharacter_job] = (byte) race; packet[Protocol.TPacketCGCreateCharacter_job + 1] = (byte) (race >>> 8);
        return packet;
    }
}
