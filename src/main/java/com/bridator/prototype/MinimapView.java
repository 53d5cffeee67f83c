/*
 * Draws a round radar centred on the local player's world position. It shows the terrain image of
 * whichever catalogued map contains that position, markers for other living actors in range, and a
 * heading arrow. The constructor loads world/maps.json into maps once. update() takes a fresh
 * position and actor list, reads the own actor's angle, and swaps the terrain bitmap when the
 * containing map changes. onDraw and onTouchEvent share radius(), range and the same circle centre
 * to turn world offsets into pixels, so tap hit-testing lines up with the drawn markers.
 */
package com.bridator.prototype;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MinimapView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final IntConsumer select;
    private final ArrayList<JSONObject> maps = new ArrayList<>();
    private List<GameConnection.Actor> actors = new ArrayList<>();
    private JSONObject map;
    private Bitmap terrain;
    /**
     * own is the local actor's id, excluded from markers; x and y are the world point drawn at the
     * circle centre.
     */
    private int own, x, y;
    /**
     * range is the world distance that maps to the circle's radius, cycled by taps between 6000,
     * 12000 and 24000.
     */
    private float angle, range = 6000f;
    private String mapName = "Mapa";

    MinimapView(Context context, IntConsumer select) {
        super(context);
        this.select = select;
        setContentDescription("Minimapa — metiny i gracze; dotknij, aby zmienić przybliżenie");
        // If the catalog fails to load, maps stays empty or partial, and update() then finds no
        // map, so the view shows the grid and "Radar".
        try (InputStream input = context.getAssets().open("world/maps.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
            JSONArray list = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < list.length(); i++) maps.add(list.getJSONObject(i));
        } catch (Exception e) {
            Log.e("RabbitMap", "Map catalog failed", e);
        }
    }

    void update(int own, int x, int y, List<GameConnection.Actor> next) {
        this.own = own;
        this.x = x;
        this.y = y;
        // The list is copied, so later changes to the caller's list do not alter what is drawn or
        // hit-tested.
        actors = new ArrayList<>(next);
        // If the own id is missing from the list, the previous angle is kept.
        for (GameConnection.Actor actor : actors) if (actor.id == own) angle = actor.angle;
        JSONObject selected = null;
        // The first map whose half-open rectangle [base, base+size) holds the position wins; with
        // base (1000,2000) and size (500,500), x=1499 is inside and x=1500 is not.
        for (JSONObject item : maps) {
            JSONArray base = item.optJSONArray("base"), size = item.optJSONArray("size");
            if (x >= base.optInt(0) && y >= base.optInt(1)
                    && x < base.optInt(0) + size.optInt(0) && y < base.optInt(1) + size.optInt(1)) {
                selected = item;
                break;
            }
        }
        // This is a reference comparison against instances taken from maps, so staying on the same
        // map keeps the loaded bitmap without decoding it again.
        if (selected != map) {
            map = selected;
            Bitmap old = terrain;
            terrain = null;
            mapName = selected == null ? "Radar" : selected.optString("name");
            if (selected != null) {
                try (InputStream input = getContext().getAssets().open(selected.getString("minimap"))) {
                    terrain = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    Log.e("RabbitMap", "Map image failed", e);
                }
            }
            // The previous bitmap is recycled only after terrain no longer refers to it.
            if (old != null) old.recycle();
        }
        invalidate();
    }

    /**
     * Only the centre moves here; the map and its image are re-chosen only by update().
     */
    void position(int x, int y) {
        this.x = x;
        this.y = y;
        invalidate();
    }

    private float radius() {
        // The height factor is smaller because the map name is drawn below the circle, down to
        // about 1.2 r from its centre.
        return Math.min(getWidth() * .46f, getHeight() * .43f);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The circle's top sits 3 px below the view's top edge. scale is pixels per world unit:
        // with r=200 and range 6000 it is 1/30, so an actor 3000 units east is drawn 100 px right
        // of centre.
        float r = radius(), cx = getWidth() / 2f, cy = r + 3f, scale = r / range;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe6112024);
        // The background disc has radius r+3, a little wider than the clipped area, so it shows as
        // a rim under the border stroke.
        canvas.drawCircle(cx, cy, cy, paint);
        // Saving before the clip lets restoreToCount remove the clip, so the border and labels can
        // be drawn outside the circle.
        int save = canvas.save();
        Path clip = new Path();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.clipPath(clip);
        if (terrain != null && map != null) {
            JSONArray base = map.optJSONArray("base"), size = map.optJSONArray("size");
            // The map's corner is placed by its world offset from the centre times scale, and the
            // whole image is stretched to size*scale.
            float left = cx + (base.optInt(0) - x) * scale;
            float top = cy + (base.optInt(1) - y) * scale;
            paint.setColor(0xffffffff);
            canvas.drawBitmap(terrain, null, new RectF(left, top,
                    left + size.optInt(0) * scale, top + size.optInt(1) * scale), paint);
        } else {
            paint.setColor(0xff354a48);
            paint.setStrokeWidth(1f);
            // With no terrain, a grid of 7 lines each way, spaced r/3 apart, is drawn instead.
            for (int i = -3; i <= 3; i++) {
                canvas.drawLine(cx + i * r / 3f, cy - r, cx + i * r / 3f, cy + r, paint);
                canvas.drawLine(cx - r, cy + i * r / 3f, cx + r, cy + i * r / 3f, paint);
            }
        }
        for (GameConnection.Actor actor : actors) {
            if (actor.id == own || actor.dead) continue;
            float dx = (actor.x - x) * scale, dy = (actor.y - y) * scale;
            // Squared distances avoid a square root; markers beyond the radius are skipped.
            if (dx * dx + dy * dy > r * r) continue;
            paint.setColor(actor.type == 2 ? 0xffff91e3 : actor.type == 6 ? 0xff72d5ee
                    : actor.type == 0 ? 0xffdd775c : 0xffdfc787);
            // Type 2 actors get a larger diamond. All other actors get a circle of at least 2 px.
            float size = actor.type == 2 ? r * .055f : r * .025f;
            if (actor.type == 2) {
                Path diamond = new Path();
                diamond.moveTo(cx + dx, cy + dy - size);
                diamond.lineTo(cx + dx + size, cy + dy);
                diamond.lineTo(cx + dx, cy + dy + size);
                diamond.lineTo(cx + dx - size, cy + dy);
                diamond.close();
                canvas.drawPath(diamond, paint);
            } else canvas.drawCircle(cx + dx, cy + dy, Math.max(2f, size), paint);
        }
        // This nested save keeps the rotation limited to the arrow; restore() undoes it before
        // restoreToCount drops the clip.
        canvas.save();
        // Only the arrow turns; the map stays north-up, which is why "N" is fixed at the top.
        canvas.rotate(-angle, cx, cy);
        paint.setColor(0xffffe0a0);
        paint.setShadowLayer(2f, 0f, 1f, 0xff000000);
        Path arrow = new Path();
        arrow.moveTo(cx, cy - r * .085f);
        arrow.lineTo(cx - r * .05f, cy + r * .06f);
        arrow.lineTo(cx, cy + r * .025f);
        arrow.lineTo(cx + r * .05f, cy + r * .06f);
        arrow.close();
        canvas.drawPath(arrow, paint);
        paint.clearShadowLayer();
        canvas.restore();
        canvas.restoreToCount(save);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, r * .018f));
        paint.setColor(0xffa88854);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * .15f);
        paint.setColor(0xfff0e3c3);
        paint.setShadowLayer(2f, 0f, 1f, 0xff000000);
        canvas.drawText("N", cx, cy - r + r * .16f, paint);
        paint.setTextSize(r * .14f);
        canvas.drawText(mapName, cx, cy + r + r * .2f, paint);
        paint.clearShadowLayer();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap picks the nearest type 2 marker within 12% of r; best shrinks with each closer
            // match, so the nearest one wins.
            float r = radius(), scale = r / range, best = r * .12f;
            GameConnection.Actor target = null;
            for (GameConnection.Actor actor : actors) {
                if (actor.type != 2 || actor.dead) continue;
                float dx = (actor.x - x) * scale, dy = (actor.y - y) * scale;
                if (dx * dx + dy * dy > r * r) continue;
                // The tap is measured from the same centre onDraw uses, (width/2, r+3).
                float distance = (float) Math.hypot(event.getX() - getWidth() / 2f - dx,
                        event.getY() - r - 3f - dy);
                if (distance < best) {
                    target = actor;
                    best = distance;
                }
            }
            if (target != null) select.accept(target.id);
            else {
                // Tapping outside any marker cycles the zoom level
                range = range == 6000f ? 12000f : range == 12000f ? 24000f : 6000f;
                invalidate();
            }
            performClick();
        }
        // Returning true for every action, including ACTION_DOWN, is what makes the view receive
        // the later ACTION_UP.
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
