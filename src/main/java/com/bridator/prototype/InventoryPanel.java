/*
 * Shows the player's items in a dialog with two tabs. The first is a paged 5×9 bag grid with five
 * pages, and the second is a single 4×8 equipment grid. update() stores the latest item list, and
 * render() rebuilds every slot from it, from the current tab and from the current page. Tapping a
 * filled slot opens a details dialog. Its buttons hand the chosen item to the use or shortcut
 * consumer given to the constructor. show() sizes the window and then renders. While the panel is
 * hidden, update() only stores the list.
 */
package com.bridator.prototype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Inventory and equipment dialog; the item grid is paged, equipment is a single page. */
final class InventoryPanel extends Dialog {
    private static final int GOLD = 0xffd7b779;
    private static final int INK = 0xffeeeade;

    private final ItemCatalog catalog;
    private final Consumer<GameConnection.InventoryItem> use;
    private final Consumer<GameConnection.InventoryItem> shortcut;
    private final LinearLayout root;
    private final ScrollView scroll;
    private final GridLayout grid;
    private final TextView pageLabel;
    /**
     * Replaced as a whole by update(). page runs from 0 to 4 and stays 0 on the equipment tab.
     * equipment selects the tab. details holds the open details dialog so dismiss() can close it
     * along with the panel.
     */
    private List<GameConnection.InventoryItem> items = new ArrayList<>();
    private int page;
    private boolean equipment;
    private AlertDialog details;

    InventoryPanel(Context context, ItemCatalog itemCatalog,
            Consumer<GameConnection.InventoryItem> useItem,
            Consumer<GameConnection.InventoryItem> putOnShortcut) {
        super(context);
        catalog = itemCatalog;
        use = useItem;
        shortcut = putOnShortcut;
        // Window features must be requested before content is set, so this comes before
        // setContentView at the end of the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.setBackgroundColor(0xff102024);

        LinearLayout top = new LinearLayout(context);
        top.addView(text("Ekwipunek", 22), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("Zamknij", this::dismiss));
        root.addView(top);

        LinearLayout tabs = new LinearLayout(context);
        // Switching tabs always resets to page 0, since equipment has only one page and a bag page
        // number means nothing there.
        tabs.addView(button("Przedmioty", () -> {
            equipment = false;
            page = 0;
            render();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(button("Wyposażenie", () -> {
            equipment = true;
            page = 0;
            render();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(tabs);

        scroll = new ScrollView(context);
        grid = new GridLayout(context);
        scroll.addView(grid);
        // Height 0 with weight 1 lets the scrolling grid take whatever space is left between the
        // tab row and the page controls.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        LinearLayout controls = new LinearLayout(context);
        controls.addView(button("‹", () -> {
            if (page > 0) {
                page--;
                render();
            }
        }));
        pageLabel = text("", 14);
        pageLabel.setGravity(Gravity.CENTER);
        controls.addView(pageLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(button("›", () -> {
            // Five pages are hard-wired (0 to 4), matching the "/ 5" label. On the equipment tab
            // the forward button does nothing, and the back button finds page already at 0.
            if (!equipment && page + 1 < 5) {
                page++;
                render();
            }
        }));
        root.addView(controls);
        setContentView(root);
    }

    @Override
    public void show() {
        super.show();
        // The window is resized on every show so a changed screen size is picked up. The grid is
        // then rebuilt from whatever list update() last stored.
        resize();
        render();
    }

    void resize() {
        android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Width is the smaller of 600dp and 72% of the screen, and height is 90%. For example, a
        // 1080 px wide screen at density 2.625 gives min(1575, 777) = 777 px.
        getWindow().setLayout(Math.min(dp(600), (int)(metrics.widthPixels * 0.72)),
                (int)(metrics.heightPixels * 0.9));
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    void update(List<GameConnection.InventoryItem> latest) {
        // Copies the list so later changes to the caller's list do not alter the panel. Rendering
        // happens only when visible, and otherwise show() renders later.
        items = new ArrayList<>(latest);
        if (isShowing()) render();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded. For example, 58dp at density 1.5 gives 87 px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(INK);
        view.setTextSize(sp);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setTextColor(GOLD);
        button.setMinWidth(dp(44));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Linear search that returns the first item for a grid slot, or null when the slot is empty.
     * On the bag tab the item must be in window 1 at cell page*45+slot, so page 2 slot 7 needs
     * cell 97. On the equipment tab any window 2 item matches, and so does a window 1 item with
     * cell 225 or more, after 225 is taken off. Cell 229 therefore lands in slot 4.
     */
    private GameConnection.InventoryItem item(int slot) {
        for (GameConnection.InventoryItem item : items) {
            if (equipment) {
                int slotCell = item.cell >= Protocol.BAG_SLOT_COUNT ? item.cell - Protocol.BAG_SLOT_COUNT : item.cell;
                if ((item.window == 1 && item.cell >= Protocol.BAG_SLOT_COUNT || item.window == 2)
                        && slotCell == slot) return item;
            } else if (item.window == 1 && item.cell == page * 45 + slot) return item;
        }
        return null;
    }

    private void render() {
        // Keep the scroll position across the rebuild.
        int scrollPosition = scroll.getScrollY();
        grid.removeAllViews();
        // The bag grid is 5 columns by 9 rows (45 cells), and equipment is 4 by 8 (32 cells), so
        // cell/columns and cell%columns give row and column.
        int columns = equipment ? 4 : 5;
        int rows = equipment ? 8 : 9;
        grid.setColumnCount(columns);
        grid.setRowCount(rows);
        int cells = equipment ? Protocol.WEAR_MAX_NUM : 45;
        // Marks cells already covered by a tall item above. Such cells get no slot of their own
        // and are skipped by the loop.
        boolean[] occupied = new boolean[cells];
        for (int cell = 0; cell < cells; cell++) {
            if (occupied[cell]) continue;
            GameConnection.InventoryItem item = item(cell);
            ItemCatalog.Entry entry = item == null ? null : catalog.get(item.vnum);
            int row = cell / columns;
            // A bag item spans entry.size rows, clipped so it never runs past row 8. An item at
            // row 7 with size 3 spans min(3, 2) = 2. Equipment slots and items with no catalog
            // entry always span 1.
            int span = equipment || entry == null ? 1 : Math.min(entry.size, 9 - row);
            // Marks the cell directly below for each spanned row. Cell 12 with span 3 marks cells
            // 12, 17 and 22.
            for (int spanned = 0; spanned < span; spanned++) occupied[cell + spanned * columns] = true;

            FrameLayout slot = new FrameLayout(getContext());
            GradientDrawable back = new GradientDrawable();
            back.setColor(item == null ? 0xff152a2d : 0xff253c3c);
            back.setCornerRadius(dp(4));
            back.setStroke(dp(1), 0xff62705b);
            slot.setBackground(back);
            // Equal-weight columns; tall items span several rows.
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(
                    GridLayout.spec(row, span),
                    GridLayout.spec(cell % columns, 1.0F));
            // Width 0 together with column weight 1.0 shares the width equally among columns.
            // Height is 58dp per row the item spans.
            gridParams.width = 0;
            gridParams.height = dp(58) * span;
            gridParams.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(slot, gridParams);

            if (equipment) {
                // Every equipment slot gets a bottom label, even when empty, so the player can see
                // which slot is which.
                TextView name = text(slotName(cell), 9);
                name.setTextColor(0xffafbea9);
                FrameLayout.LayoutParams label = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
                name.setGravity(Gravity.CENTER);
                slot.addView(name, label);
            }
            if (item != null) {
                ImageView icon = new ImageView(getContext());
                // The catalog returns null when there is no entry or no icon, which leaves the
                // image blank while the slot still responds to taps.
                icon.setImageBitmap(catalog.icon(entry));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // In equipment mode the larger bottom margin keeps the icon clear of the slot
                // label.
                iconParams.setMargins(dp(4), dp(3), dp(4), equipment ? dp(15) : dp(3));
                slot.addView(icon, iconParams);
                // A stack count is drawn only for counts above 1.
                if (item.count > 1) {
                    TextView count = text(String.valueOf(item.count), 11);
                    count.setTextColor(GOLD);
                    slot.addView(count, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                }
                slot.setContentDescription(entry == null ? "Przedmiot" : entry.name);
                // The tapped item and its entry are captured now, so the details dialog shows the
                // state at render time, not at tap time.
                slot.setOnClickListener(view -> detail(item, entry));
            }
        }
        pageLabel.setText(equipment ? "Noszone przedmioty" : "Strona " + (page + 1) + " / 5");
        // Posting delays the scroll until after this rebuild, so the old offset is applied to the
        // refilled grid rather than to the one just emptied.
        scroll.post(() -> scroll.scrollTo(0, scrollPosition));
    }

    @Override
    public void dismiss() {
        // Closes any open details dialog too. The shortcut button calls this dismiss, so both
        // dialogs go away before the consumer runs.
        if (details != null) {
            details.dismiss();
            details = null;
        }
        super.dismiss();
    }

    /**
     * Builds the details dialog for a tapped slot. The back button only closes it. The main button
     * looks up the item again in the current list, since update() may have replaced the list after
     * the dialog opened.
     */
    private void detail(GameConnection.InventoryItem item, ItemCatalog.Entry entry) {
        String name = entry == null ? "Przedmiot" : entry.name;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(name)
                .setMessage("Liczba sztuk · " + item.count)
                .setNegativeButton("Wróć", null);
        // The label follows the tab that was active when the dialog opened.
        builder.setPositiveButton(equipment ? "Zdejmij" : "Użyj / załóż", (dialog, which) -> {
            GameConnection.InventoryItem current = null;
            for (GameConnection.InventoryItem candidate : items) {
                // Matches by window and cell. If several items match, the last one wins.
                if (candidate.window == item.window && candidate.cell == item.cell) {
                    current = candidate;
                }
            }
            // The use consumer is called only when the same vnum still sits at that window and
            // cell. Otherwise a toast tells the player and nothing is sent.
            if (current == null || current.vnum != item.vnum) {
                Toast.makeText(getContext(), "Przedmiot zmienił miejsce", Toast.LENGTH_SHORT).show();
            } else {
                use.accept(current);
            }
        });
        // Only the bag tab offers the shortcut action. It closes the panel and passes the item
        // captured at render time, without the recheck the main button does.
        if (!equipment) {
            builder.setNeutralButton("Na pasek skrótów", (dialog, which) -> {
                dismiss();
                shortcut.accept(item);
            });
        }
        details = builder.show();
    }

    /**
     * Names fixed equipment indexes. Any other index shows a 1-based number, so index 7 becomes
     * "Slot 8".
     */
    private String slotName(int index) {
        switch (index) {
        case Protocol.WEAR_BODY: return "Zbroja";
        case 1: return "Hełm";
        case 2: return "Buty";
        case 3: return "Bransoleta";
        case Protocol.WEAR_WEAPON: return "Broń";
        case 5: return "Naszyjnik";
        case 6: return "Kolczyki";
        case 10: return "Tarcza";
        case Protocol.WEAR_COSTUME_BODY: return "Kostium";
        case Protocol.WEAR_COSTUME_HAIR: return "Fryzura";
        case Protocol.WEAR_COSTUME_WEAPON: return "Kostium broni";
        default: return "Slot " + (index + 1);
        }
    }
}
