/*
 * Builds and refreshes the in-game overlay: a player status panel, a target caption, the minimap,
 * round menu buttons, a hold-or-toggle attack button, a chat preview and an eight-slot quick bar,
 * all placed on a 960×430 design grid scaled to the real view size. Each size change posts build,
 * which throws away every child and recreates it, so everything the HUD must remember (name,
 * target, attack mode, chat text, combat state) lives in fields and is reapplied by render.
 * Game-side callbacks such as update, actors, mode, chat and cooldown store their input and then
 * redraw. User input leaves only through the Actions callbacks.
 */
package com.bridator.prototype;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

final class GameHud extends FrameLayout {
    final SkillCatalog catalog;
    final Actions actions;
    /**
     * Created once in the constructor and kept across rebuilds; build only rebinds fresh slot
     * buttons to it.
     */
    final QuickSlots quick;
    /**
     * Also created once, so build must re-add it after removeAllViews detaches it.
     */
    final MinimapView minimap;
    private PlayerPanel profile;
    private HudButton horse;
    private HudButton attack;
    private HudButton modeButton;
    private TextView enemy;
    private TextView chatPreview;
    /**
     * Kept apart from the preview view because that view is recreated on every build and the text
     * must be restored.
     */
    private String chatText = "";
    /**
     * Starts at 1 so u() is usable before the first build computes the real factor.
     */
    private float scale = 1f;
    String name = "BridaTor";
    String target = "";
    int alignment;
    /**
     * Values 0, 1 and 2 select the three labels in render; mode 1 also turns the attack button
     * into a toggle.
     */
    int attackMode;
    boolean attacking;
    /**
     * Null until the first update; render and the panel then show zeros.
     */
    GameConnection.CombatState state;

    interface Actions {
        void skill(int id);
        void item(GameConnection.InventoryItem item);
        void chat();
        void next();
        void hold(boolean on);
        void target(int id);
        void mode();
        void bag();
        void shop();
        void revive();
        void horse();
        void friends();
        void logout();
    }

    GameHud(Context context, ItemCatalog items, SkillCatalog catalog, Actions actions) {
        super(context);
        this.catalog = catalog;
        this.actions = actions;
        quick = new QuickSlots(context, items, catalog, actions);
        // The minimap only reports taps on actors, forwarded as target ids.
        minimap = new MinimapView(context, actions::target);
        // Lets children draw past their own bounds without being clipped by this layout.
        setClipChildren(false);
    }

    /**
     * Converts design units to pixels, e.g. with scale 1.5, u(10) gives 15.
     */
    private int u(float value) { return Math.round(value * scale); }

    /**
     * The right and bottom arguments are margins from whichever edges the gravity names: with LEFT
     * gravity the first becomes a left margin, with TOP the second becomes a top margin. For
     * example, TOP|RIGHT with 100, 148 gives rightMargin u(100) and topMargin u(148);
     * CENTER_HORIZONTAL does not satisfy the RIGHT test, so it gets a left margin.
     */
    private LayoutParams place(float width, float height, int gravity, float right, float bottom) {
        LayoutParams params = new LayoutParams(u(width), u(height), gravity);
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) params.rightMargin = u(right); else params.leftMargin = u(right);
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) params.bottomMargin = u(bottom); else params.topMargin = u(bottom);
        return params;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posted so children are added after the current layout pass instead of during it.
        post(this::build);
    }

    private void build() {
        // Skips the rebuild while the view has no size yet, which would make scale zero.
        if (getWidth() == 0 || getHeight() == 0) return;
        // Takes the smaller axis ratio so the whole design fits, e.g. 1920×1080 gives min(2.0,
        // 2.51) = 2.0.
        scale = Math.min(getWidth() / 960f, getHeight() / 430f);
        removeAllViews();
        profile = new PlayerPanel(getContext());
        addView(profile, place(154, 53, Gravity.TOP | Gravity.LEFT, 10, 10));
        enemy = new TextView(getContext());
        enemy.setTextColor(0xffeee5cf); enemy.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(10));
        enemy.setShadowLayer(u(1.5f), 0, u(1), Color.BLACK); enemy.setGravity(Gravity.CENTER);
        addView(enemy, place(280, 35, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 12));
        // Tapping the caption only revives while dead and does nothing otherwise.
        enemy.setOnClickListener(view -> { if (state != null && state.dead) actions.revive(); });
        addView(minimap, place(118, 135, Gravity.TOP | Gravity.RIGHT, 10, 8));
        button("shop", "Itemshop", 39, 45, Gravity.TOP | Gravity.RIGHT, 100, 148, actions::shop);
        button("bag", "Ekwipunek", 39, 45, Gravity.TOP | Gravity.RIGHT, 56, 148, actions::bag);
        button("friends", "Znajomi", 39, 45, Gravity.TOP | Gravity.RIGHT, 12, 148, actions::friends);
        modeButton = button("mode", "Ręczny", 39, 45, Gravity.TOP | Gravity.RIGHT, 56, 196, actions::mode);
        button("exit", "Wyloguj", 39, 45, Gravity.TOP | Gravity.RIGHT, 12, 196, actions::logout);
        horse = button("horse", "Koń", 42, 48, Gravity.BOTTOM | Gravity.RIGHT, 296, 12, actions::horse);
        horse.setContentDescription("Koń: przywołaj i dosiądź / zejdź");
        // No click listener is given here; the touch listener below drives attacking.
        attack = button("attack", "Atak", 79, 87, Gravity.BOTTOM | Gravity.RIGHT, 14, 15, null);
        attack.setContentDescription("Atakuj wybranego potwora");
        // On press, hold(true) starts attacking, except in mode 1 while already attacking, where
        // hold(false) stops it. On release, modes other than 1 stop at once (press-and-hold),
        // while mode 1 keeps attacking, so it acts as a toggle. A cancel always stops.
        // performClick on release keeps accessibility clicks working, and every event is consumed.
        attack.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { view.setPressed(true); actions.hold(attackMode != 1 || !attacking); return true; } if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { view.setPressed(false); if (attackMode != 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) actions.hold(false); if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick(); return true; } return true; });
        button("target", "Cel", 40, 46, Gravity.BOTTOM | Gravity.RIGHT, 33, 109, actions::next);
        button("chat", "Czat", 40, 46, Gravity.BOTTOM | Gravity.LEFT, 132, 10, actions::chat);
        chatPreview = new TextView(getContext()); chatPreview.setTextColor(0xffe2e7df); chatPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(9)); chatPreview.setShadowLayer(u(1), 0, u(1), 0xff000000); chatPreview.setMaxLines(3); chatPreview.setEllipsize(TextUtils.TruncateAt.END); chatPreview.setPadding(u(6), u(3), u(6), u(3)); chatPreview.setBackgroundColor(0x440A171B); chatPreview.setOnClickListener(view -> actions.chat()); chatPreview.setContentDescription("Otwórz historię czatu");
        addView(chatPreview, place(280, 45, Gravity.BOTTOM | Gravity.LEFT, 178, 14));
        chatPreview.setText(chatText); chatPreview.setVisibility(chatText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Lays out two rows of four. Slot 0 is top-left: right offset 100 + 3·49 = 247 and bottom
        // offset 12 + 51 = 63. Slot 7 sits at 100, 12.
        for (int i = 0; i < QuickSlots.COUNT; i++) {
            int row = i / 4; int column = i % 4;
            HudButton button = button("empty", "", 46, 49, Gravity.BOTTOM | Gravity.RIGHT, 100 + (3 - column) * 49, 12 + (1 - row) * 51, null);
            quick.bindButton(i, button);
        }
        // Applies the stored state to the freshly created views.
        render();
    }

    /**
     * A null click leaves the button without a click listener, so touch handling can be attached
     * separately.
     */
    private HudButton button(String symbol, String label, float width, float height, int gravity, float right, float bottom, Runnable click) {
        HudButton button = new HudButton(getContext(), symbol, label);
        button.round = true;
        if (click != null) button.setOnClickListener(v -> click.run());
        addView(button, place(width, height, gravity, right, bottom));
        return button;
    }

    void chat(List<String> lines) {
        StringBuilder text = new StringBuilder();
        // Joins at most the last three lines, newest last; an empty list yields an empty string.
        for (int i = Math.max(0, lines.size() - 3); i < lines.size(); i++) { if (text.length() > 0) text.append('\n'); text.append(lines.get(i)); }
        chatText = text.toString();
        // Before the first build the preview does not exist, so the text waits in chatText.
        if (chatPreview != null) { chatPreview.setText(chatText); chatPreview.setVisibility(chatText.isEmpty() ? View.INVISIBLE : View.VISIBLE); }
    }
    void update(GameConnection.CombatState combat) { state = combat; quick.update(combat); render(); }
    void inventory(List<GameConnection.InventoryItem> items) { quick.inventory(items); }
    /**
     * Finds the player's own actor by id to refresh name, alignment and the quick bar's character,
     * stopping at the first match. If none matches, the previous name stays.
     */
    void actors(int self, int x, int y, List<GameConnection.Actor> actors) { minimap.update(self, x, y, actors); for (GameConnection.Actor actor : actors) if (actor.id == self) { name = actor.name; alignment = actor.alignment; quick.character(name); break; } render(); }
    void mode(int mode, boolean active) { attackMode = mode; attacking = active; render(); }
    static String rank(int points) { String title = NameplateStyle.title(points); return title.isEmpty() ? "Neutralny" : title; }

    void render() {
        // A no-op until build has created the views.
        if (profile == null) return;
        profile.setContentDescription("HP, mana i doświadczenie: HP " + (state == null ? 0 : state.hp) + ", mana " + (state == null ? 0 : state.sp) + ", EXP " + (state == null ? 0 : state.exp));
        profile.invalidate();
        // Death overrides the target caption; otherwise the target name gets a percentage suffix
        // only when targetHp is 0 or more, e.g. 40 shows " · 40%".
        enemy.setText(state != null && state.dead ? "Poległeś · dotknij, aby się odrodzić" : target + (state != null && state.targetHp >= 0 ? " · " + state.targetHp + "%" : ""));
        if (modeButton != null) {
            modeButton.label = attackMode == 0 ? "Ręczny" : attackMode == 1 ? "Auto" : "W miejscu";
            modeButton.setContentDescription("Tryb ataku: " + modeButton.label);
            modeButton.badge = attackMode == 1 ? "A" : attackMode == 2 ? "P" : "M";
            modeButton.invalidate();
        }
        // Shows ON while the mount value is positive.
        if (horse != null) { horse.badge = state != null && state.mount > 0 ? "ON" : ""; horse.invalidate(); }
        if (attack != null) { attack.badge = attacking ? "ON" : ""; attack.invalidate(); }
    }

    /**
     * Marks every quick slot of kind skill whose id equals the given value; readyAt then drives
     * the countdown overlay that HudButton draws.
     */
    void cooldown(int skill, long until) {
        for (int i = 0; i < QuickSlots.COUNT; i++) if (quick.kinds[i].equals("skill") && quick.ids[i] == skill && quick.buttons[i] != null) { quick.buttons[i].readyAt = until; quick.buttons[i].invalidate(); }
    }

    /**
     * Reads the outer state and name directly, so render only needs to invalidate it.
     */
    private final class PlayerPanel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PlayerPanel(Context context) { super(context); setContentDescription("HP, mana i doświadczenie"); }
        @Override protected void onDraw(android.graphics.Canvas c) {
            // Draws in fixed 205×70 units stretched to the panel's actual size.
            c.save(); c.scale(getWidth() / 205f, getHeight() / 70f);
            paint.setColor(0xaa0c171b); c.drawRoundRect(0, 0, 205, 70, 7, 7, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.6f); paint.setColor(0x779f865d); c.drawRoundRect(0, 0, 205, 70, 7, 7, paint);
            paint.setStyle(Paint.Style.FILL);
            String title = "Lv. " + (state == null ? 0 : state.level) + "  " + name;
            // Titles longer than 30 characters are cut to 28 plus an ellipsis.
            text(c, title.length() > 30 ? title.substring(0, 28) + "…" : title, 9, 15, 10, 0xffe8dcc0);
            bar(c, 23, 0xffc55252, state == null ? 0 : state.hp, state == null ? 0 : state.maxHp, "HP");
            bar(c, 37, 0xff4d91cf, state == null ? 0 : state.sp, state == null ? 0 : state.maxSp, "MANA");
            // Experience fraction is capped at 1, and a zero requirement gives 0. For example, 250
            // of 1000 gives 0.25, a fill 47.25 units wide and the text "EXP  25.0%".
            long exp = state == null ? 0 : state.exp, need = state == null ? 0 : state.nextExp; float fraction = need > 0 ? Math.min(1f, (float) exp / need) : 0f;
            paint.setColor(0xff15251f); c.drawRoundRect(8, 53, 197, 57, 2, 2, paint);
            paint.setColor(0xffbda567); c.drawRoundRect(8, 53, 8 + fraction * 189, 57, 2, 2, paint);
            // Locale.ROOT keeps a dot as the decimal separator regardless of device locale.
            text(c, String.format(Locale.ROOT, "EXP  %.1f%%", fraction * 100), 9, 65, 6.5f, 0xffc7c7aa);
            c.restore();
        }
        private void bar(android.graphics.Canvas c, float y, int color, long value, long max, String label) {
            paint.setColor(0xff0a1115); c.drawRoundRect(8, y, 197, y + 10, 3, 3, paint);
            // Fraction is clamped to 0..1. The gradient fades to each colour channel halved, and
            // the shader is cleared afterwards so later text is drawn in a plain colour.
            float fraction = max > 0 ? Math.max(0, Math.min(1, value / (float) max)) : 0; paint.setShader(new LinearGradient(8, y, 197, y, color, Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2), Shader.TileMode.CLAMP)); c.drawRoundRect(8, y, 8 + fraction * 189, y + 10, 3, 3, paint); paint.setShader(null);
            // Restores left alignment because the shared paint is reused for the next bar and
            // text.
            text(c, label, 12, y + 7.5f, 7, 0xffe7e8df); paint.setTextAlign(Paint.Align.RIGHT); text(c, value + " / " + max, 192, y + 7.5f, 7, 0xffeeeeec); paint.setTextAlign(Paint.Align.LEFT);
        }
        /**
         * The shadow is cleared after each text so later fills are not shadowed.
         */
        private void text(android.graphics.Canvas c, String value, float x, float y, float size, int color) { paint.setColor(color); paint.setTextSize(size); paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)); paint.setShadowLayer(1, 0, 1, Color.BLACK); c.drawText(value, x, y, paint); paint.clearShadowLayer(); }
    }
}
