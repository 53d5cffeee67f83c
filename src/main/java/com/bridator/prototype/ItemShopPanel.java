/*
 * Lists item-shop offers from an ItemShopState in a dialog, filtered by a search box. It lets the
 * player buy an offer by its server index. update() swaps in new state and player level and clears
 * pending purchases. render() rebuilds every row, runs after each keystroke in the search box, and
 * runs again when a purchase is confirmed. A confirmed purchase marks the offer index pending,
 * re-renders so its button reads as sent and disabled, and only then hands the index to the buy
 * consumer. Closing the dialog in any way runs onClose.
 */
package com.bridator.prototype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

/** Server-synchronised itemshop. The client purchases only server catalogue indexes. */
final class ItemShopPanel extends Dialog {
    private final ItemCatalog catalog;
    private final IntConsumer buy;
    private final TextView balance;
    private final EditText search;
    private final LinearLayout rows;
    /**
     * Offer indexes whose purchase was sent. Their buttons stay disabled until the next update()
     * clears the whole set.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * Starts empty with ready false, so the offer list shows the loading text until update()
     * delivers a catalogue. Level stays 0 until then.
     */
    private ItemShopState state = new ItemShopState();
    private int level;

    ItemShopPanel(
        Context context,
        ItemCatalog itemCatalog,
        IntConsumer requestBuy,
        Runnable onClose
    ) {
        super(context);
        catalog = itemCatalog;
        buy = requestBuy;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xf5101c21);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xff8f7852);
        root.setBackground(background);

        LinearLayout header = new LinearLayout(context);
        header.addView(text("Itemshop", 18), new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        ));
        Button close = new Button(context);
        close.setText("Zamknij");
        close.setAllCaps(false);
        close.setOnClickListener(view -> dismiss());
        header.addView(close);
        root.addView(header);
        balance = text("Pobieranie salda…", 13);
        root.addView(balance);

        search = new EditText(context);
        search.setTextColor(0xffeee7d7);
        search.setHintTextColor(0xff9aa9a4);
        search.setHint("Szukaj przedmiotu");
        search.setContentDescription("Szukaj w itemshopie");
        search.setSingleLine(true);
        search.setTextSize(14);
        root.addView(search, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)
        ));
        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1
        ));
        setContentView(root);
        // Each text change re-runs render(), so filtering is immediate and rebuilds all rows.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Runs for every dismissal: the close button, back, or touching outside.
        setOnDismissListener(dialog -> onClose.run());
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(0xffe5d4af);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    @Override
    public void show() {
        super.show();
        resize();
        render();
    }

    void resize() {
        android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The transparent window background lets the rounded root background show. ADJUST_RESIZE
        // shrinks the dialog when the keyboard opens for search.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(Math.min(dp(720), (int)(metrics.widthPixels * 0.88f)),
            (int)(metrics.heightPixels * 0.88f));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    void update(ItemShopState shopState, int playerLevel) {
        state = shopState;
        level = playerLevel;
        // Every update re-enables all buy buttons, subject to the new balance and the other checks
        // in render().
        pending.clear();
        render();
    }

    private void render() {
        // The balance line is refreshed before the ready check, so coins and marks show even while
        // offers are still loading.
        balance.setText("Smocze Monety: " + state.coins + "   ·   Smocze Znaki: " + state.marks);
        rows.removeAllViews();
        if (!state.ready) {
            rows.addView(text("Pobieranie oferty z serwera…", 14));
            return;
        }
        // Lowercased with Locale.ROOT to match the names below. An empty search matches every
        // offer, because contains("") is true.
        String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Offer times are compared in whole seconds.
        long now = System.currentTimeMillis() / 1_000L;
        int visible = 0;
        for (ItemShopState.Offer offer : state.offers.values()) {
            ItemCatalog.Entry entry = catalog == null ? null : catalog.get(offer.vnum);
            // Offers whose vnum has no catalog entry get a placeholder name, which also takes part
            // in the search.
            String name = entry == null ? "Przedmiot #" + offer.vnum : entry.name;
            if (!name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            visible++;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (catalog != null) icon.setImageBitmap(catalog.icon(entry));
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            // Price is resolved once per render, and the same value feeds the label, the
            // affordability check and the confirmation text.
            long price = offer.price(now);
            // Only currencies 1 and 2 are known. Any other currency is shown by number and its
            // button is never enabled.
            String currency = offer.currency == 1 ? "SM" : offer.currency == 2 ? "SZ"
                : "waluta " + offer.currency;
            row.addView(text(name + " ×" + offer.count + "\n" + price + " " + currency
                + (offer.minLevel > 0 ? " · od poziomu " + offer.minLevel : ""), 13),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button action = new Button(getContext());
            action.setAllCaps(false);
            action.setText(pending.contains(offer.index) ? "Wysłano" : "Kup");
            action.setContentDescription("Kup: " + name);
            // The button is enabled only inside the offer's time window, at or above the required
            // level, and for a known currency the player can afford. The offer must also not be
            // pending. For example, currency 2 at price 50 with 40 marks stays disabled.
            action.setEnabled(offer.available(now) && level >= offer.minLevel
                && (offer.currency == 1 || offer.currency == 2)
                && price <= (offer.currency == 1 ? state.coins : state.marks)
                && !pending.contains(offer.index));
            action.setOnClickListener(view -> new AlertDialog.Builder(getContext())
                .setTitle("Potwierdź zakup")
                .setMessage(name + " ×" + offer.count + "\nCena: " + price + " " + currency)
                .setNegativeButton("Anuluj", null)
                .setPositiveButton("Kup", (dialog, which) -> {
                    // add() returns false if the index is already pending, so two confirmation
                    // dialogs opened before the first render still send only one request.
                    if (pending.add(offer.index)) {
                        render();
                        buy.accept(offer.index);
                    }
                })
                .show());
            row.addView(action, new LinearLayout.LayoutParams(dp(76), dp(48)));
            rows.addView(row);
        }
        // The empty-list message separates a shop with no offers from a search that matched
        // nothing.
        if (visible == 0) {
            rows.addView(text(state.offers.isEmpty() ? "Sklep nie ma obecnie ofert."
                : "Brak pasujących przedmiotów.", 14));
        }
    }
}
