/*
 * Keeps an eight-slot shortcut bar in which each slot holds a skill id or an item vnum, and drives
 * the HUD buttons bound to those slots. The layout for each character is loaded from the
 * "quickslots" preferences as a JSON array and written back to them. update and inventory take in
 * new game state and repaint every bound button through refresh. Clicks run the slot, long clicks
 * open an edit menu, and every edit, dialog pick or drag drop changes kinds and ids together, then
 * calls persist and update. Nothing is saved until character has been given a non-empty name.
 */
package com.bridator.prototype;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuickSlots {
    static final int COUNT = 8;

    /**
     * Runs parallel to ids and always changes with it: an empty string marks an empty slot,
     * "skill" means the id is a skill id, and "item" means it is an item vnum.
     */
    final String[] kinds = new String[COUNT];
    final int[] ids = new int[COUNT];
    /**
     * Filled by bindButton; refresh skips any slot whose button is still null.
     */
    final HudButton[] buttons = new HudButton[COUNT];
    List<GameConnection.InventoryItem> inventory = new ArrayList<>();
    GameConnection.CombatState state;
    Runnable changed = () -> {};
    /**
     * saved means a stored layout exists for the current character, and initialized means the
     * slots already hold a layout that was loaded, picked or filled by default. Either one blocks
     * the default skill fill in update.
     */
    private boolean saved;
    private boolean initialized;
    final GameHud.Actions actions;
    final Context context;
    final ItemCatalog items;
    final SkillCatalog skills;
    /**
     * Keyed by asset path and shared by all slots; only successful decodes are stored, so a path
     * that fails is tried again on every refresh.
     */
    private final Map<String, Bitmap> iconCache = new HashMap<>();
    private String character = "";

    QuickSlots(Context context, ItemCatalog items, SkillCatalog skills, GameHud.Actions actions) {
        this.context = context;
        this.items = items;
        this.skills = skills;
        this.actions = actions;
        Arrays.fill(kinds, "");
    }

    void character(String name) {
        // Calling again with the same character is a no-op, so the current slots are kept.
        if (name.equals(character)) {
            return;
        }
        character = name;
        // Slots are cleared first, so any entry missing from the stored array leaves its slot
        // empty.
        Arrays.fill(kinds, "");
        Arrays.fill(ids, 0);
        initialized = false;
        String raw = context.getSharedPreferences("quickslots", Context.MODE_PRIVATE).getString(name, null);
        // saved depends only on a stored value existing, so even a value that fails to parse stops
        // the default fill.
        saved = raw != null;
        if (saved) {
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < COUNT; i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        kinds[i] = object.optString("kind");
                        ids[i] = object.optInt("id");
                    }
                }
                initialized = true;
            } catch (Exception ignored) {}
        }
        // Repaints with the last known combat state, which may still be null.
        update(state);
    }

    void update(GameConnection.CombatState value) {
        state = value;
        // Without saved slots, fill the bar with the character's known skills once
        if (!initialized && !saved && !character.isEmpty() && state != null && !state.skills.isEmpty()) {
            // Known skills that the catalog also describes take slots from 0 upward in map
            // iteration order; any past the eighth are dropped.
            int slot = 0;
            for (int id : state.skills.keySet()) {
                if (skills.entries.containsKey(id) && slot < COUNT) {
                    kinds[slot] = "skill";
                    ids[slot++] = id;
                }
            }
            initialized = true;
            // Writing at once sets saved, so the default fill happens only once per character,
            // even after a restart.
            persist();
        }
        for (int i = 0; i < COUNT; i++) {
            refresh(i);
        }
    }

    void inventory(List<GameConnection.InventoryItem> value) {
        // The list is copied, so later changes to the caller's list show only after the next call.
        inventory = new ArrayList<>(value);
        update(state);
    }

    String name(int index) {
        if (kinds[index].equals("skill")) {
            SkillCatalog.Skill skill = skills.entries.get(ids[index]);
            return skill == null ? "Nieznana umiejętność" : skill.name;
        }
        if (kinds[index].equals("item")) {
            ItemCatalog.Entry entry = items.get(ids[index]);
            return entry == null ? "Przedmiot" : entry.name;
        }
        return "Puste pole";
    }

    void bindButton(int index, HudButton button) {
        buttons[index] = button;
        button.round = true;
        button.setOnClickListener(view -> activate(index));
        button.setOnLongClickListener(view -> {
            edit(index);
            return true;
        });
        button.setOnDragListener((view, event) -> {
            // Only drags started from edit carry an Integer slot index as local state. Returning
            // true for the other drag events keeps this button receiving them until the drop.
            if (!(event.getLocalState() instanceof Integer)) return false;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                // Swaps the source and target slots; dropping a slot on itself changes nothing but
                // still saves.
                int from = (Integer) event.getLocalState();
                String kind = kinds[index];
                int id = ids[index];
                kinds[index] = kinds[from];
                ids[index] = ids[from];
                kinds[from] = kind;
                ids[from] = id;
                persist();
                update(state);
            }
            return true;
        });
        refresh(index);
    }

    void refresh(int index) {
        HudButton button = buttons[index];
        if (button == null) return;
        // Every field is reset first, so nothing from the slot's previous content remains.
        button.icon = null;
        button.label = "";
        button.badge = "";
        button.empty = kinds[index].isEmpty();
        button.enabledAction = true;
        button.readyAt = 0;
        button.setContentDescription("Skrót " + (index + 1) + ": " + name(index));
        if (kinds[index].equals("skill")) {
            SkillCatalog.Skill skill = skills.entries.get(ids[index]);
            if (skill != null) {
                int grade = state == null ? 0 : state.grades.getOrDefault(ids[index], 0);
                // The grade picks the icon, clamped to the array: grade 3 with two icon paths uses
                // icons[1], and a missing grade uses icons[0].
                String path = skill.icons[Math.max(0, Math.min(skill.icons.length - 1, grade))];
                button.icon = iconCache.get(path);
                if (button.icon == null) {
                    try (InputStream stream = context.getAssets().open(path)) {
                        button.icon = BitmapFactory.decodeStream(stream);
                        if (button.icon != null) {
                            iconCache.put(path, button.icon);
                        }
                    } catch (Exception ignored) {}
                }
            }
            // A skill slot stays visible but disabled until the state lists the skill; readyAt
            // falls back to 0 when no cooldown is recorded.
            button.enabledAction = state != null && state.skills.containsKey(ids[index]);
            button.readyAt = state == null ? 0 : state.cooldowns.getOrDefault(ids[index], 0L);
        } else if (kinds[index].equals("item")) {
            button.icon = items.icon(items.get(ids[index]));
            int amount = count(ids[index]);
            // The badge shows the total across all stacks, including 0, and the button is enabled
            // only while some items remain.
            button.badge = String.valueOf(amount);
            button.enabledAction = amount > 0;
        }
        button.invalidate();
    }

    void activate(int index) {
        if (kinds[index].isEmpty()) {
            choose(index);
            return;
        }
        if (kinds[index].equals("skill")) {
            if (state == null || !state.skills.containsKey(ids[index])) {
                Toast.makeText(context, "Nie znasz tej umiejętności", Toast.LENGTH_SHORT).show();
            } else {
                actions.skill(ids[index]);
            }
            return;
        }
        // Uses the first stack that matches the vnum, has window 1, has a cell below 225 and has a
        // positive count. count applies the same window and cell filter.
        for (GameConnection.InventoryItem item : inventory) {
            if (item.window == 1 && item.cell < Protocol.BAG_SLOT_COUNT && item.vnum == ids[index] && item.count > 0) {
                actions.item(item);
                return;
            }
        }
        Toast.makeText(context, "Brak przedmiotu w ekwipunku", Toast.LENGTH_SHORT).show();
    }

    int count(int vnum) {
        int total = 0;
        for (GameConnection.InventoryItem item : inventory) {
            if (item.window == 1 && item.cell < Protocol.BAG_SLOT_COUNT && item.vnum == vnum) {
                // Adds up every matching stack: counts of 3 and 5 for one vnum give 8.
                total += item.count;
            }
        }
        return total;
    }

    void edit(int index) {
        new AlertDialog.Builder(context)
                .setTitle("Pole " + (index + 1) + " · " + name(index))
                .setItems(new String[]{"Przypisz umiejętność lub przedmiot", "Przenieś / zamień pole", "Przeciągnij pole", "Wyczyść pole"}, (dialog, option) -> {
                    // Options are matched by their position in the array above: 0 assigns, 1 swaps
                    // with another slot, 2 starts a drag, and 3 clears.
                    if (option == 0) {
                        choose(index);
                    } else if (option == 1) {
                        String[] names = new String[COUNT];
                        for (int i = 0; i < COUNT; i++) names[i] = (i + 1) + " · " + name(i);
                        new AlertDialog.Builder(context).setTitle("Przenieś do pola")
                                .setItems(names, (d, target) -> {
                                    String kind = kinds[target];
                                    int id = ids[target];
                                    kinds[target] = kinds[index];
                                    ids[target] = ids[index];
                                    kinds[index] = kind;
                                    ids[index] = id;
                                    persist();
                                    update(state);
                                }).show();
                    } else if (option == 2) {
                        HudButton button = buttons[index];
                        // The slot index is passed as local state, which the drag listener in
                        // bindButton reads as the source slot.
                        button.startDragAndDrop(ClipData.newPlainText("quickslot", String.valueOf(index)), new View.DragShadowBuilder(button), index, 0);
                    } else {
                        kinds[index] = "";
                        ids[index] = 0;
                        persist();
                        update(state);
                    }
                })
                .setNegativeButton("Anuluj", null).show();
    }

    void choose(int index) {
        new AlertDialog.Builder(context)
                .setTitle("Przypisz do pola " + (index + 1))
                .setItems(new String[]{"Umiejętność", "Przedmiot z ekwipunku"}, (dialog, option) -> {
                    // list and names are parallel, so the row picked in the second dialog maps
                    // back to an id through list.get.
                    ArrayList<Integer> list = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();
                    String kind = option == 0 ? "skill" : "item";
                    // With no combat state, the skill list stays empty and only the toast is
                    // shown.
                    if (option == 0 && state != null) {
                        for (int id : state.skills.keySet()) {
                            SkillCatalog.Skill skill = skills.entries.get(id);
                            if (skill != null) {
                                list.add(id);
                                names.add(skill.name);
                            }
                        }
                    } else if (option == 1) {
                        Set<Integer> seen = new HashSet<>();
                        for (GameConnection.InventoryItem item : inventory) {
                            // seen.add returns false for a vnum that is already listed, so each
                            // item appears once with its summed count.
                            if (item.window == 1 && item.cell < Protocol.BAG_SLOT_COUNT && seen.add(item.vnum)) {
                                ItemCatalog.Entry entry = items.get(item.vnum);
                                list.add(item.vnum);
                                names.add((entry == null ? "Przedmiot" : entry.name) + " ×" + count(item.vnum));
                            }
                        }
                    }
                    if (list.isEmpty()) {
                        Toast.makeText(context, option == 0 ? "Brak nauczonych umiejętności" : "Ekwipunek jest pusty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(context)
                            .setTitle(option == 0 ? "Wybierz umiejętność" : "Wybierz przedmiot")
                            .setItems(names.toArray(new String[0]), (d, item) -> {
                                kinds[index] = kind;
                                ids[index] = list.get(item);
                                // Setting initialized keeps a later update from replacing this
                                // choice with default skills.
                                initialized = true;
                                persist();
                                update(state);
                            }).setNegativeButton("Anuluj", null).show();
                }).setNegativeButton("Anuluj", null).show();
    }

    void assign(GameConnection.InventoryItem item) {
        String[] names = new String[COUNT];
        for (int i = 0; i < COUNT; i++) names[i] = (i + 1) + " · " + name(i);
        new AlertDialog.Builder(context).setTitle("Umieść przedmiot na pasku")
                .setItems(names, (dialog, index) -> {
                    // The chosen slot is overwritten whatever it held before.
                    kinds[index] = "item";
                    ids[index] = item.vnum;
                    initialized = true;
                    persist();
                    update(state);
                }).setNegativeButton("Anuluj", null).show();
    }

    void persist() {
        // Without a character there is no key to store under, so edits stay in memory only.
        if (character.isEmpty()) return;
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < COUNT; i++) {
                array.put(new JSONObject().put("kind", kinds[i]).put("id", ids[i]));
            }
            // apply writes in the background; all eight slots are stored, with empty ones written
            // as an empty kind and id 0.
            context.getSharedPreferences("quickslots", Context.MODE_PRIVATE).edit().putString(character, array.toString()).apply();
            saved = true;
        } catch (Exception ignored) {}
    }
}
