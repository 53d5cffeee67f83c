/*
 * Loads skill definitions from the skills.json asset into a map, and evaluates text formulas that
 * depend on skill level. The constructor reads the whole asset and turns every top-level value
 * into a Skill. evaluate runs a small recursive-descent parser, Formula, over an expression
 * string.
 */
package com.bridator.prototype;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkillCatalog {
    static final class Skill {
        int id;
        String name;
        int motion;
        float[] hits;
        int range;
        String cooldown;
        String cost;
        boolean offensive;
        boolean shoot;
        String[] icons;
    }

    /**
     * Keyed by each entry's id field rather than its JSON key, so when two entries share an id
     * only the one read last is kept.
     */
    final Map<Integer, Skill> entries = new HashMap<>();

    SkillCatalog(Context context) throws Exception {
        try (InputStream stream = context.getAssets().open("skills.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read reports no more bytes, then decodes all the collected bytes as
            // UTF-8 at once.
            for (int read; (read = stream.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                JSONObject value = root.getJSONObject(keys.next());
                Skill skill = new Skill();
                // These getters throw on a missing or wrongly typed field, which aborts the whole
                // constructor.
                skill.id = value.getInt("id");
                skill.motion = value.getInt("motion");
                skill.range = value.getInt("range");
                skill.name = value.getString("name");
                skill.cooldown = value.getString("cooldown");
                skill.cost = value.getString("cost");
                skill.offensive = value.getBoolean("offensive");
                skill.shoot = value.getBoolean("shoot");
                // hits and icons are optional and become empty arrays when absent.
                JSONArray hits = value.optJSONArray("hits");
                skill.hits = new float[hits == null ? 0 : hits.length()];
                for (int i = 0; i < skill.hits.length; i++) {
                    skill.hits[i] = (float) hits.getDouble(i);
                }
                JSONArray icons = value.optJSONArray("icons");
                skill.icons = new String[icons == null ? 0 : icons.length()];
                for (int i = 0; i < skill.icons.length; i++) {
                    skill.icons[i] = icons.getString(i);
                }
                entries.put(skill.id, skill);
            }
        }
    }

    // Evaluates a formula in which "k" is the skill level scaled to 0.05..1
    static double evaluate(String expression, int level) {
        try {
            // Levels 0 and 1 give k = 0.05, level 20 gives 0.5, and level 40 or more gives 1; at
            // level 20, "2*k+1" yields 2. Any parse failure returns 0.
            return new Formula(expression, Math.min(1, level <= 1 ? .05 : level / 40.0)).expression();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static final class Formula {
        String text;
        double k;
        int position;

        Formula(String text, double k) {
            // Spaces are removed first, so the parser only has to step over operators, digits,
            // dots, parentheses and k.
            this.text = text.replace(" ", "");
            this.k = k;
        }

        /**
         * Applies + and - left to right over terms, so "8-2-1" gives 5. It stops at the first
         * other character, such as a closing parenthesis.
         */
        double expression() {
            double value = term();
            while (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
                char operator = text.charAt(position++);
                double right = term();
                value = operator == '+' ? value + right : value - right;
            }
            return value;
        }

        /**
         * Binds * and / tighter than + and -; division by zero follows double rules and yields
         * infinity or NaN.
         */
        double term() {
            double value = atom();
            while (position < text.length() && (text.charAt(position) == '*' || text.charAt(position) == '/')) {
                char operator = text.charAt(position++);
                double right = atom();
                value = operator == '*' ? value * right : value / right;
            }
            return value;
        }

        double atom() {
            // Running out of text reads as 0, so "2*" gives 0.
            if (position >= text.length()) {
                return 0;
            }
            char value = text.charAt(position++);
            if (value == '-') {
                return -atom();
            }
            if (value == 'k') {
                return k;
            }
            if (value == '(') {
                double inner = expression();
                // A missing closing parenthesis is accepted.
                if (position < text.length() && text.charAt(position) == ')') {
                    position++;
                }
                return inner;
            }
            // Any other character is read as the start of a number. A letter other than k makes
            // parseDouble throw, and evaluate turns that into 0.
            int start = position - 1;
            while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                position++;
            }
            return Double.parseDouble(text.substring(start, position));
        }
    }

}
