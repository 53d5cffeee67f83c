/*
 * A chat dialog with a scrolling history and a composer row of channel picker, text field and send
 * button. Typed text and the selected channel's code go to the send callback, while the owner
 * replaces the whole history through lines() and empties the field through sent(). The window is
 * transparent, pinned to the bottom and resized each time it is shown.
 */
package com.bridator.prototype;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.function.BiConsumer;

final class ChatPanel extends Dialog {
    final ScrollView history; final LinearLayout rows; final EditText input; final Spinner channel;
    /**
     * Receives the trimmed message and a channel code from send().
     */
    final BiConsumer<String, Integer> send;
    ChatPanel(Context context, BiConsumer<String, Integer> send) {
        super(context); this.send = send; requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(context); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(10), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xf0101c21); bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0xff8f7852); panel.setBackground(bg);

        LinearLayout header = new LinearLayout(context);
        TextView label = new TextView(context); label.setText("Czat"); label.setTextColor(0xffead8af); label.setTextSize(18f);
        header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(context); close.setText("Zamknij"); close.setAllCaps(false); close.setOnClickListener(v -> dismiss());
        header.addView(close); panel.addView(header);

        history = new ScrollView(context); rows = new LinearLayout(context); rows.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the history all leftover space, so the composer stays
        // visible below it.
        history.addView(rows); panel.addView(history, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(context);
        channel = new Spinner(context); channel.setContentDescription("Kanał czatu");
        // Entry order must match the channels array in send().
        channel.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Ogólny", "Grupa", "Gildia", "Wołaj"}));
        composer.addView(channel, new LinearLayout.LayoutParams(dp(100), dp(48)));
        input = new EditText(context); input.setSingleLine(true); input.setTextSize(15f); input.setTextColor(0xfff2ebd9);
        input.setHintTextColor(0xff97a9a7); input.setHint("Napisz wiadomość…"); input.setContentDescription("Wiadomość na czacie");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEND); composer.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button submit = new Button(context); submit.setText("Wyślij"); submit.setAllCaps(false);
        submit.setOnClickListener(v -> send()); composer.addView(submit, new LinearLayout.LayoutParams(dp(78), dp(48)));
        panel.addView(composer);
        // The keyboard's send action takes the same path as the button.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });
        // Resize mode shrinks the window for the soft keyboard instead of letting it cover the
        // composer.
        setContentView(panel); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 16 dp becomes 44 px.
     */
    private int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
    /**
     * Resizing after every show makes the size follow the current display metrics.
     */
    @Override public void show() { super.show(); resize(); }
    void resize() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Width is the smaller of 720 dp and 86% of the screen; on a 1080×2400 screen at density 3
        // that is min(2160, 928) = 928 px, and height is min(1050, 1800) = 1050 px.
        getWindow().setLayout(Math.min(dp(720), (int) (metrics.widthPixels * .86f)),
                Math.min(dp(350), (int) (metrics.heightPixels * .75f)));
    }

    void lines(List<String> newLines) {
        // Measured before rebuilding: the view keeps following new messages only if the user was
        // within 40 dp of the end.
        boolean bottom = history.getChildCount() == 0 ||
                history.getScrollY() + history.getHeight() >= rows.getHeight() - dp(40);
        // Each call rebuilds every row, so newLines must be the full history rather than the new
        // messages alone.
        rows.removeAllViews();
        for (String text : newLines) {
            TextView line = new TextView(getContext()); line.setText(text); line.setTextSize(13f);
            line.setTextColor(0xffe4e7dc); line.setTextIsSelectable(true);
            line.setPadding(0, dp(3), 0, dp(3)); rows.addView(line);
        }
        // Posting defers the scroll until the new rows are laid out; scrolling at once would use
        // the old height.
        if (bottom) history.post(() -> history.fullScroll(View.FOCUS_DOWN));
    }

    void send() {
        // Whitespace-only text is dropped, and the field is never cleared here.
        String text = input.getText().toString().trim(); if (text.isEmpty()) return;
        // Spinner positions map to channel codes, so Grupa sends 3 and Wołaj sends 6.
        int[] channels = {0, 3, 4, 6}; send.accept(text, channels[channel.getSelectedItemPosition()]);
    }
    /**
     * The only place the input is emptied; send() leaves the text in place.
     */
    void sent() { input.setText(""); }
}
