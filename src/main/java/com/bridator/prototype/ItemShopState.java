/*
 * Decodes item-shop server frames into a balance and an ordered offer map. Every frame starts with
 * the marker byte, a little-endian int equal to the total frame length, and a kind byte at offset
 * 5. Kind 0 sets the balance. Kind 1 replaces all offers, kind 3 merges offers in, and kind 4
 * updates one offer's progress, limit and time window. Size checks throw IllegalArgumentException
 * before any field changes. copy() gives an independent snapshot.
 */
package com.bridator.prototype;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;

/** Itemshop balance and offers decoded from server frames. */
public final class ItemShopState {
    /**
     * Unsigned 32-bit wire values are held in longs. Times are in the same seconds as the now
     * passed to price() and available().
     */
    public static final class Offer {
        public int index, vnum, currency, minLevel;
        public long count, price, promotion, promoStart, promoEnd, start, end, limit, progress;
        public long price(long now) {
            // The promotion price applies only when it is non-zero and now falls in [promoStart,
            // promoEnd). With promoStart 100 and promoEnd 200, now 200 already gets the regular
            // price.
            return promotion > 0 && now >= promoStart && now < promoEnd ? promotion : price;
        }
        public boolean available(long now) {
            // A zero start or end means no bound on that side.
            return (start == 0 || now >= start) && (end == 0 || now < end);
        }
    }

    public long coins, marks;
    public boolean ready;
    /**
     * Keyed by offer index. Insertion order is kept, and the panel lists offers in that order.
     */
    public final LinkedHashMap<Integer, Offer> offers = new LinkedHashMap<>();

    public void receive(byte[] frame) {
        if (frame.length < 6 || (frame[0] & 0xff) != 0x8e) {
            throw new IllegalArgumentException("Invalid itemshop header");
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // The length counts the 6 header bytes, so a balance frame must be exactly 6 + 8 = 14
        // bytes.
        if (buffer.getInt(1) != frame.length) throw new IllegalArgumentException("Invalid itemshop length");
        buffer.position(6);
        // Kinds other than 0, 1, 3 and 4 pass the header checks and change nothing.
        int kind = frame[5] & 0xff;
        if (kind == 0) {
            if (buffer.remaining() != 8) throw new IllegalArgumentException("Invalid balance");
            coins = unsigned(buffer);
            marks = unsigned(buffer);
        } else if (kind == 1 || kind == 3) {
            if (buffer.remaining() < 2) throw new IllegalArgumentException("Invalid catalogue");
            int count = buffer.getShort() & 0xffff;
            // Each offer is exactly 62 bytes, so two offers need 124 bytes after the count, a
            // 132-byte frame in all.
            if (buffer.remaining() != count * 62) throw new IllegalArgumentException("Invalid offers");
            LinkedHashMap<Integer, Offer> parsed = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                Offer offer = new Offer();
                offer.index = buffer.getInt();
                offer.vnum = buffer.getInt();
                offer.count = unsigned(buffer);
                offer.price = unsigned(buffer);
                offer.currency = buffer.get() & 0xff;
                offer.minLevel = buffer.get() & 0xff;
                // 12 bytes not used here
                buffer.position(buffer.position() + 12);
                offer.promotion = unsigned(buffer);
                offer.promoStart = unsigned(buffer);
                offer.promoEnd = unsigned(buffer);
                offer.progress = unsigned(buffer);
                buffer.getInt(); // field not used here
                offer.limit = unsigned(buffer);
                offer.start = unsigned(buffer);
                offer.end = unsigned(buffer);
                // Offers with index 0 are dropped. If an index repeats, the later record wins.
                if (offer.index != 0) parsed.put(offer.index, offer);
            }
            // Parsing finishes before offers is touched. Kind 1 discards the old offers first,
            // while kind 3 keeps them and overwrites only matching indexes.
            if (kind == 1) offers.clear();
            offers.putAll(parsed);
            // Any catalogue frame marks the state ready, even one with zero offers.
            ready = true;
        } else if (kind == 4) {
            if (buffer.remaining() != 20) throw new IllegalArgumentException("Invalid auction");
            // An index not in the map still has its 16 bytes read and is then ignored.
            Offer offer = offers.get(buffer.getInt());
            long progress = unsigned(buffer), limit = unsigned(buffer);
            long start = unsigned(buffer), end = unsigned(buffer);
            if (offer != null) { offer.progress = progress; offer.limit = limit;
                offer.start = start; offer.end = end; }
        }
    }

    /**
     * Builds new Offer objects, so later receive() calls on this state never change the copy's
     * offers.
     */
    public ItemShopState copy() {
        ItemShopState result = new ItemShopState();
        result.coins = coins;
        result.marks = marks;
        result.ready = ready;
        for (Offer offer : offers.values()) {
            Offer item = new Offer();
            item.index = offer.index; item.vnum = offer.vnum; item.currency = offer.currency;
            item.minLevel = offer.minLevel; item.count = offer.count; item.price = offer.price;
            item.promotion = offer.promotion; item.promoStart = offer.promoStart;
            item.promoEnd = offer.promoEnd; item.start = offer.start; item.end = offer.end;
            item.limit = offer.limit; item.progress = offer.progress;
            result.offers.put(item.index, item);
        }
        return result;
    }

    private static long unsigned(ByteBuffer buffer) {
        // Reads the four bytes as unsigned, so ff ff ff ff becomes 4294967295 rather than -1.
        return Integer.toUnsignedLong(buffer.getInt());
    }
}
