/*
 * Draws one HUD button on a fixed 64×70 design canvas: a gradient disc or rounded square, a border
 * showing pressed or disabled state, then a bitmap icon, a vector symbol chosen by the symbol
 * string, or a hued star fallback, followed by label, badge, disabled shade and cooldown count.
 * Owners set the public fields and then invalidate. While readyAt lies in the future, onDraw
 * reschedules itself every 100 ms, so the countdown ticks without outside calls.
 */
package com.bridator.prototype;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

final class HudButton extends View {
    final String symbol;
    String label;
    String badge = "";
    int iconGrade;
    Bitmap icon;
    /**
     * Wall-clock time in milliseconds, compared with System.currentTimeMillis.
     */
    long readyAt;
    boolean empty;
    boolean round;
    /**
     * Only changes how the button is drawn; clicks are still delivered.
     */
    boolean enabledAction = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    HudButton(Context context, String symbol, String label) {
        super(context);
        this.symbol = symbol;
        this.label = label;
        setContentDescription(label);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Joins coordinate pairs into one open polyline, so the argument count must be even and at
     * least two.
     */
    private void stroke(android.graphics.Canvas c, float... xy) {
        Path path = new Path(); path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        c.drawPath(path, paint);
    }

    @Override protected void onDraw(android.graphics.Canvas c) {
        // Fits the design box, e.g. 46×49 px gives min(0.72, 0.70) = 0.70, then centres it
        // horizontally.
        float scale = Math.min(getWidth() / 64f, getHeight() / 70f);
        int saved = c.save();
        c.translate((getWidth() - 64f * scale) / 2f, 0); c.scale(scale, scale);
        // Shrinks by 0.84 around the disc centre (32, 30) to leave room for the border stroke.
        c.translate(32, 30); c.scale(.84f, .84f); c.translate(-32, -30);
        paint.setShader(new LinearGradient(0, 0, 64, 58, new int[]{0xee263e42, 0xf509151b}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        if (round) c.drawCircle(32, 30, 28, paint); else c.drawRoundRect(3, 2, 61, 59, 13, 13, paint);
        paint.setShader(null);
        // Pressed takes priority over the enabled/disabled colour.
        paint.setColor(isPressed() ? 0xffffe4a8 : enabledAction ? 0xffc8a76e : 0xff68746f);
        paint.setStrokeWidth(1.5f); paint.setStyle(Paint.Style.STROKE);
        if (round) c.drawCircle(32, 30, 28, paint); else c.drawRoundRect(3, 2, 61, 59, 13, 13, paint);
        paint.setStrokeWidth(2.2f); paint.setStrokeCap(Paint.Cap.ROUND);
        // An icon wins over any symbol. An unknown symbol is parsed as an integer, 0 if that
        // fails, and value·31 mod 360 sets the star's hue, e.g. "7" gives 217°.
        if (icon != null) { paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); c.drawBitmap(icon, null, new RectF(11, 10, 53, 52), paint); paint.setStyle(Paint.Style.STROKE); }
        else if (empty || symbol.equals("empty")) { paint.setColor(0xff706e59); stroke(c, 25,30, 39,30); stroke(c, 32,23, 32,37); }
        else if (symbol.equals("chat")) { c.drawRoundRect(16, 16, 48, 39, 6, 6, paint); stroke(c, 25,39, 21,47, 36,39); stroke(c, 23,24, 41,24); stroke(c, 23,31, 36,31); }
        else if (symbol.equals("horse")) { Path horse = new Path(); horse.moveTo(19,45); horse.lineTo(25,35); horse.lineTo(22,30); horse.lineTo(17,31); horse.lineTo(16,26); horse.lineTo(31,13); horse.lineTo(31,8); horse.lineTo(36,14); horse.cubicTo(46,19,48,33,42,45); horse.close(); c.drawPath(horse, paint); c.drawCircle(31,23,1.3f,paint); stroke(c, 16,47, 46,47); }
        else if (symbol.equals("mode")) { stroke(c, 20,20, 44,20); stroke(c, 20,29, 38,29); stroke(c, 20,38, 44,38); }
        else if (symbol.equals("bag")) { c.drawRoundRect(18, 20, 46, 45, 5, 5, paint); c.drawArc(24, 11, 40, 29, 180, 180, false, paint); stroke(c, 19,29, 45,29); c.drawRoundRect(25, 32, 39, 40, 2, 2, paint); }
        else if (symbol.equals("shop")) { stroke(c, 16,18, 21,18, 25,37, 44,37, 49,23, 23,23); c.drawCircle(28,44,2,paint); c.drawCircle(42,44,2,paint); }
        else if (symbol.equals("friends")) { c.drawCircle(27,22,6,paint); c.drawArc(16,30,39,49,180,180,false,paint); c.drawCircle(42,24,4,paint); c.drawArc(36,32,49,46,230,120,false,paint); }
        else if (symbol.equals("exit")) { stroke(c, 28,14, 18,14, 18,46, 28,46); stroke(c, 27,30, 48,30, 40,22); stroke(c, 48,30, 40,38); }
        else if (symbol.equals("target")) { c.drawCircle(32,30,12,paint); c.drawCircle(32,30,4,paint); stroke(c, 32,12, 32,19); stroke(c, 32,41, 32,48); stroke(c, 14,30, 21,30); stroke(c, 43,30, 50,30); }
        else if (symbol.equals("attack")) { stroke(c, 20,46, 45,16, 39,16, 16,40); stroke(c, 18,34, 30,45); stroke(c, 41,45, 22,17, 28,17, 48,40); stroke(c, 36,44, 48,34); }
        else { int hash; try { hash = Integer.parseInt(symbol); } catch (Exception error) { hash = 0; } paint.setColor(Color.HSVToColor(new float[]{(hash * 31) % 360, .42f, .95f})); c.drawCircle(32,30,16,paint); for (int i = 0; i < 5; i++) { double a = (i * 72 - 90) * Math.PI / 180.0, b = ((i + 2) * 72 - 90) * Math.PI / 180.0; stroke(c, 32 + (float)Math.cos(a) * 12, 30 + (float)Math.sin(a) * 12, 32 + (float)Math.cos(b) * 12, 30 + (float)Math.sin(b) * 12); } }
        // Labels over 14 characters are cut to 12 plus an ellipsis and drawn below the disc at y
        // 68.
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize(8); paint.setColor(0xffe2d4b7); c.drawText(label.length()>14?label.substring(0,12)+"…":label, 32, 68, paint);
        if (!badge.isEmpty()) { paint.setTextSize(11); paint.setColor(0xffffe4a5); paint.setTextAlign(Paint.Align.RIGHT); paint.setShadowLayer(2, 0, 1, Color.BLACK); c.drawText(badge, 54, 54, paint); paint.clearShadowLayer(); paint.setTextAlign(Paint.Align.CENTER); }
        if (!enabledAction) { paint.setColor(0x99081319); c.drawCircle(32,30,26,paint); }
        long remaining = readyAt - System.currentTimeMillis();
        // Remaining time is rounded up to whole seconds: 1500 ms shows 2 and 1 ms shows 1. The
        // delayed invalidate keeps redrawing until the time passes.
        if (remaining > 0) { paint.setColor(0xcc07151b); if (round) c.drawCircle(32,30,27,paint); else c.drawRoundRect(4,3,60,58,12,12,paint); paint.setColor(0xffffe1a0); paint.setTextSize(21); c.drawText(String.valueOf((remaining+999)/1000), 32, 39, paint); postInvalidateDelayed(100); }
        c.restoreToCount(saved);
    }
    /**
     * Redraws after every touch so the pressed border colour follows the finger.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { boolean handled = super.onTouchEvent(event); invalidate(); return handled; }
}
