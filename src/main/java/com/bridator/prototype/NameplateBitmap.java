/*
 * Renders an actor's nameplate into a new bitmap. It draws an optional guild line on top, then
 * level, alignment title and name left to right on one baseline. The layout is measured around an
 * origin at the name's centre. The returned anchor is that centre's x in bitmap pixels, so a
 * caller can align the name over the actor.
 */
package com.bridator.prototype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.json.JSONObject;

final class NameplateBitmap {
    static final class Image { Bitmap bitmap; float anchor; }

    /**
     * The dark stroke is drawn first and the coloured fill over it, giving an outline. Empty
     * strings draw nothing, and the paint is left in FILL style.
     */
    private static void text(Canvas canvas, Paint paint, String value,
                             float x, float y, int color) {
        if (value.isEmpty()) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xff111111);
        canvas.drawText(value, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(value, x, y, paint);
    }

    static Image create(JSONObject actor) {
        String name = actor.optString("name"), guild = actor.optString("guild");
        // The actor's alignment value is what NameplateStyle grades as reputation; grade 4 yields
        // an empty title, which then takes no width.
        String title = NameplateStyle.title(actor.optInt("alignment"));
        String level = actor.optInt("level") > 0 ? "Lv " + actor.optInt("level") : "";
        Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        measure.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        measure.setTextSize(24f);
        float nameWidth = measure.measureText(name), guildWidth = measure.measureText(guild);
        float levelWidth = level.isEmpty() ? 0f : measure.measureText(level) + 8f;
        float titleWidth = title.isEmpty() ? 0f : measure.measureText(title) + 8f;
        // left is the furthest reach to the left of the name centre. With name 100, guild 60,
        // level 40+8 and no title: left = min(-50-48, -30) = -98, right = 50, width = ceil(148+10)
        // = 158, anchor = 103.
        float left = Math.min(-nameWidth / 2f - levelWidth - titleWidth, -guildWidth / 2f);
        float right = Math.max(nameWidth / 2f, guildWidth / 2f);
        int width = Math.max(2, (int) Math.ceil(right - left + 10f));
        int height = guild.isEmpty() ? 38 : 68;
        Image image = new Image();
        image.anchor = 5f - left;
        image.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image.bitmap);
        float baseline = height - 10f;
        text(canvas, measure, guild, image.anchor - guildWidth / 2f, baseline - 30f, NameplateStyle.GUILD);
        float charX = image.anchor - nameWidth / 2f - levelWidth - titleWidth;
        text(canvas, measure, level, charX, baseline, NameplateStyle.LEVEL);
        // charX is advanced past the level and its 8 px gap, and the name then follows the title
        // and its gap.
        text(canvas, measure, title, charX += levelWidth,
                baseline, NameplateStyle.titleColor(actor.optInt("alignment")));
        text(canvas, measure, name, charX + titleWidth, baseline,
                actor.optInt("nameColor", NameplateStyle.PLAYER));
        return image;
    }
}
