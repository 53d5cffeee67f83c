/*
 * Checks ItemShopState.receive on hand-built item-shop frames. A frame is the marker 0x8e, an int
 * total length that includes the 6-byte header, a kind byte and a little-endian body. Kind 0 sets
 * the balance, 1 replaces the catalogue, 3 merges offers into it, 4 updates one known offer, and
 * other kinds are ignored. A malformed frame throws and leaves the state as it was. The tests also
 * cover the promotion and availability time windows and how independent copy is.
 */
package com.bridator.prototype;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class ItemShopStateTest {
    static ByteBuffer body(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    static byte[] frame(int kind, ByteBuffer body) {
        byte[] b = body.array();
        // Header is 1 marker byte, 4 length bytes and 1 kind byte, hence 6 plus the body.
        return body(6 + b.length).put((byte) 0x8e).putInt(6 + b.length).put((byte) kind).put(b).array();
    }

    static byte[] balance(int coins, int marks) { return frame(0, body(8).putInt(coins).putInt(marks)); }

    /**
     * The body is 20 bytes: index, progress, then 11, 12 and 13 as limit, start and end.
     */
    static byte[] auction(int index, int progress) { return frame(4, body(20).putInt(index).putInt(progress).putInt(11).putInt(12).putInt(13)); }

    // Catalogue from (index, base) pairs; fields get base+1, base+2... in wire order.
    static byte[] offers(int kind, int... pairs) {
        // Each offer takes 62 bytes: 4 ints, 2 bytes, 12 filler bytes and 8 ints, after a 2-byte
        // count.
        ByteBuffer b = body(2 + pairs.length / 2 * 62).putShort((short) (pairs.length / 2));
        for (int i = 0; i < pairs.length; i += 2) {
            int x = pairs[i + 1];
            // Currency 200 and min level 99 are single bytes; 200 must come back as 200, so they
            // are read unsigned.
            b.putInt(pairs[i]).putInt(x + 1).putInt(x + 2).putInt(x + 3).put((byte) 200).put((byte) 99);
            for (int j = 0; j < 12; j++) b.put((byte) 0x55);
            // The -1 between progress and limit is not one of the fields that assertOffer checks.
            b.putInt(x + 4).putInt(x + 5).putInt(x + 6).putInt(x + 7).putInt(-1).putInt(x + 8).putInt(x + 9).putInt(x + 10);
        }
        return frame(kind, b);
    }

    static ItemShopState state(byte[]... frames) {
        ItemShopState s = new ItemShopState();
        for (byte[] f : frames) s.receive(f);
        return s;
    }

    /**
     * Prints coins/marks/ready/offer indexes in map order, for example "1/2/true/[5]".
     */
    static String summary(ItemShopState s) { return s.coins + "/" + s.marks + "/" + s.ready + "/" + s.offers.keySet(); }

    static void assertOffer(ItemShopState s, int index, int x) {
        ItemShopState.Offer o = s.offers.get(index);
        assertArrayEquals(new long[] {index, x + 1, x + 2, x + 3, 200, 99, x + 4, x + 5, x + 6, x + 7, x + 8, x + 9, x + 10},
                new long[] {o.index, o.vnum, o.count, o.price, o.currency, o.minLevel, o.promotion, o.promoStart,
                    o.promoEnd, o.progress, o.limit, o.start, o.end});
    }

    @Test public void kind0SetsUnsignedBalance() {
        // Coins of -1 read as unsigned 4294967295; a balance alone does not make the shop ready.
        assertEquals("4294967295/7/false/[]", summary(state(balance(-1, 7))));
    }

    @Test public void kind1ReplacesOffersDroppingIndexZero() {
        // Even an empty catalogue marks the shop ready.
        assertEquals("0/0/true/[]", summary(state(offers(1))));
        ItemShopState s = state(offers(1, 5, 100, 6, 200), offers(1, 9, 300, 0, 400, 7, 500, 9, 600));
        // The second catalogue drops 5 and 6, skips index 0, and keeps 9 at its first position
        // while its later copy (base 600) wins.
        assertEquals("0/0/true/[9, 7]", summary(s));
        assertOffer(s, 9, 600);
        assertOffer(s, 7, 500);
    }

    @Test public void kind3MergesOffers() {
        // Merging overwrites 6 with the newer base 400 and appends 8 after the known offers.
        ItemShopState s = state(offers(3, 5, 100, 6, 200), offers(3, 8, 300, 6, 400));
        assertEquals("0/0/true/[5, 6, 8]", summary(s));
        assertOffer(s, 5, 100);
        assertOffer(s, 6, 400);
    }

    @Test public void kind4UpdatesOneKnownOffer() {
        // Index 8 is unknown, so that auction frame adds nothing.
        ItemShopState s = state(offers(1, 5, 100, 6, 200), auction(6, -2), auction(8, 1));
        assertEquals("0/0/true/[5, 6]", summary(s));
        assertOffer(s, 5, 100);
        ItemShopState.Offer o = s.offers.get(6);
        // Price 203 and promotion 204 stay from the catalogue; progress -2 reads as unsigned
        // 4294967294.
        assertArrayEquals(new long[] {203, 204, 4294967294L, 11, 12, 13},
                new long[] {o.price, o.promotion, o.progress, o.limit, o.start, o.end});
    }

    @Test public void unknownKindChangesNothing() {
        // Kind 2 and kind 0x80 change nothing, so the state is not even marked ready.
        assertEquals("0/0/false/[]", summary(state(offers(2, 5, 100), frame(0x80, body(8).putInt(1).putInt(2)))));
    }

    /**
     * Gives each bad frame a fresh state, expects the message, then checks that balance and offer
     * 5 are intact.
     */
    static void assertRejected(String message, byte[]... frames) {
        for (byte[] f : frames) {
            ItemShopState s = state(balance(1, 2), offers(1, 5, 100));
            assertEquals(message, assertThrows(IllegalArgumentException.class, () -> s.receive(f)).getMessage());
            assertEquals("1/2/true/[5]", summary(s));
            assertOffer(s, 5, 100);
        }
    }

    @Test public void headerAndSizeErrorsLeaveStateUnchanged() {
        byte[] marker = balance(1, 1), length = balance(1, 1);
        // Changes the marker byte and sets the length to 15 where the frame is really 14 bytes
        // long.
        marker[0] = 0x0e;
        length[1] = 15;
        // Five bytes cannot hold the 6-byte header.
        assertRejected("Invalid itemshop header", new byte[] {(byte) 0x8e, 5, 0, 0, 0}, marker);
        assertRejected("Invalid itemshop length", length);
        // A balance body must be exactly 8 bytes.
        assertRejected("Invalid balance", frame(0, body(7)), frame(0, body(9)));
        assertRejected("Invalid catalogue", frame(1, body(1)), frame(3, body(0)));
        // Count 1 needs 2+62 = 64 bytes, so 63 and 65 fail, as does count 0 with one stray byte.
        assertRejected("Invalid offers", frame(1, body(63).putShort((short) 1)),
                frame(3, body(65).putShort((short) 1)), frame(1, body(3)));
        // An auction body must be exactly 20 bytes.
        assertRejected("Invalid auction", frame(4, body(19).putInt(5)), frame(4, body(21).putInt(5)));
    }

    @Test public void promotionPriceAppliesInHalfOpenWindow() {
        ItemShopState.Offer o = new ItemShopState.Offer();
        o.price = 80; o.promotion = 50; o.promoStart = 100; o.promoEnd = 200;
        // The promotion applies for promoStart <= t < promoEnd: 99 gives 80, 100 and 199 give 50,
        // and 200 gives 80 again.
        assertEquals("80 50 50 80", o.price(99) + " " + o.price(100) + " " + o.price(199) + " " + o.price(200));
        o.promotion = 0;
        // A promotion of 0 means none, so the base price holds even inside the window.
        assertEquals(80, o.price(150));
    }

    @Test public void availableInHalfOpenWindowZeroUnbounded() {
        ItemShopState.Offer o = new ItemShopState.Offer();
        o.start = 100; o.end = 200;
        // Available for start <= t < end; a start of 0 drops the lower bound and an end of 0 drops
        // the upper bound.
        assertEquals("false true true false", o.available(99) + " " + o.available(100) + " " + o.available(199) + " " + o.available(200));
        o.start = 0;
        assertTrue(o.available(0));
        o.end = 0;
        assertTrue(o.available(5000));
    }

    @Test public void copyIsIndependentOfLaterFrames() {
        // The copy must keep its balance and offers while s later takes an auction, a new balance
        // and a replacing catalogue.
        ItemShopState s = state(balance(3, 4), offers(1, 5, 100)), c = s.copy();
        s.receive(auction(5, 1));
        s.receive(balance(9, 9));
        s.receive(offers(1, 6, 200));
        assertEquals("3/4/true/[5]", summary(c));
        assertOffer(c, 5, 100);
    }
}
