/*
 * The client's network side. connect() runs the auth login and then the game login on the
 * caller's thread; once the character list has arrived, a reader thread of its own decodes every
 * server record and reports it to the Listener. Records are framed by Protocol.SIZE and TYPE and
 * laid out by Protocol's offsets, little-endian. Calls from other threads (move, attack, skill,
 * chat and the rest) write through send(), and every change of shared state runs under this
 * object's lock. Each report hands the listener a fresh object or list, never the live state.
 */
package com.bridator.prototype;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class GameConnection {
    interface Listener {
        void status(String text);
        void failure(String text);
        void characters(List<CharacterSlot> list);
        void creationFailed(String error);
        void world(int ownVid, int x, int y, Collection<Actor> actors);
        void combat(CombatState state);
        void inventory(List<InventoryItem> items);
        void damage(int victim, int amount);
        void chat(int type, int vid, String text);
        void notice(String text);
        void friends(Map<String, Boolean> state);
        void itemshop(ItemShopState state);
    }

    /** The form of MotionCatalog::combo: the motion of a combo step, 0 when there is none. */
    interface ComboMotion { int combo(int comboId, int bodyId, int weaponId, int weaponType, int step); }

    /** A character in view. type 0 mob, 2 stone, 6 player; actionAt in ms. */
    static final class Actor {
        int id, x, y, type, race, body, hair, weapon, mount, movementSpeed = 100, level, alignment;
        int action, actionArg, attackSpeed = 100, castSpeed = 100, guildId, empire, pkMode;
        float angle;
        boolean moving, dead;
        long actionAt;
        String name = "", guildName = "";
    }

    /** The own character's points; targetHp is -1 without a target, cooldowns hold ready times in ms. */
    static final class CombatState {
        int level, hp, maxHp, sp, maxSp, targetHp = -1, mount, castSpeed = 100;
        long exp, nextExp;
        boolean dead;
        Map<Integer, Integer> skills = new HashMap<>(), grades = new HashMap<>();
        Map<Integer, Long> cooldowns = new HashMap<>();
    }

    /** window 1 is the bag (cells 0–224, then 225 + wear position), window 2 the equipment. */
    static final class InventoryItem { int window, cell, vnum, count; }

    static final class CharacterSlot { int slot, level, port; String name; }

    private static final Charset TEXT = Charset.forName("windows-1250");
    private static final int LOGIN_TIMEOUT = 8000, GAME_TIMEOUT = 30000;

    private final String host;
    private final int gamePort, authPort, version;
    private final String clientName;
    private final Listener listener;
    private final int[] clientKey = new int[4];
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GameConnection-timer");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private volatile boolean closed;
    private int port;
    private String login;
    private char[] password, pin;
    private long loginKey = -1;
    private boolean listed;
    private volatile int capacity = Protocol.PLAYER_PER_ACCOUNT3, empire, ownVid, selectedSlot;
    private volatile int targetId;
    private final List<CharacterSlot> slots = new ArrayList<>();
    private final Map<Integer, Actor> actors = new ConcurrentHashMap<>();
    private final Map<Integer, String> guildNames = new HashMap<>();
    private final Map<Integer, InventoryItem> items = new HashMap<>();
    private final CombatState combat = new CombatState();
    private final ItemShopState shop = new ItemShopState();
    private ComboMotion comboMotion;
    private int comboStep;
    private long lastAttack;

    GameConnection(String host, int port, int authPort, int version, String clientName, Listener listener) {
        this.host = host;
        this.gamePort = port;
        this.authPort = authPort;
        this.version = version;
        this.clientName = clientName;
        this.listener = listener;
        Random random = new Random();
        for (int i = 0; i < clientKey.length; i++) clientKey[i] = random.nextInt();
    }

    void setComboMotion(ComboMotion lookup) { comboMotion = lookup; }

    /**
     * Logs in on the auth server, then on the game server, and returns once the character list
     * has arrived; the session then goes on on its reader thread. Every failure reaches
     * listener.failure, unless close() came first.
     */
    void connect(String login, char[] password, char[] pin) {
        this.login = login;
        this.password = password;
        this.pin = pin;
        try {
            listener.status("Łączenie z serwerem logowania…");
            open(authPort);
            while (loginKey < 0) receive();
            socket.close();
            this.password = this.pin = null;
            game(gamePort);
        } catch (Exception exception) {
            fail(exception, socket);
        } finally {
            this.password = this.pin = null;
        }
    }

    /** Connects to the game server on the given port and logs in with the login key. */
    private void game(int port) throws IOException {
        listener.status("Łączenie z serwerem gry…");
        listed = false;
        open(port);
        this.port = port;
        while (!listed) receive();
        Socket current = socket;
        current.setSoTimeout(GAME_TIMEOUT);
        Thread reader = new Thread(() -> {
            try {
                while (!closed && socket == current) receive();
            } catch (Exception exception) {
                fail(exception, current);
            }
        }, "GameConnection-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void open(int port) throws IOException {
        Socket next = new Socket();
        Socket old = socket;
        socket = next;
        if (old != null) old.close();
        if (closed) throw new IOException("closed");
        next.connect(new InetSocketAddress(host, port), LOGIN_TIMEOUT);
        next.setSoTimeout(LOGIN_TIMEOUT);
        next.setTcpNoDelay(true);
        input = new DataInputStream(next.getInputStream());
        output = next.getOutputStream();
    }

    /** Reports a failure once, in words, unless the connection was closed or replaced on purpose. */
    private void fail(Exception exception, Socket failed) {
        if (closed || failed != socket) return;
        Log.e("RabbitNetwork", "Connection failed", exception);
        String text;
        if (exception instanceof Refused) text = exception.getMessage();
        else if (exception instanceof SocketTimeoutException) text = "Serwer nie odpowiada.";
        else if (exception instanceof EOFException) text = "Serwer zamknął połączenie.";
        else if (exception instanceof java.net.ConnectException || exception instanceof java.net.UnknownHostException)
            text = "Nie można połączyć się z serwerem.";
        else if (exception instanceof ProtocolError) text = "Błąd protokołu: " + exception.getMessage();
        else text = "Utracono połączenie z serwerem.";
        close();
        listener.failure(text);
    }

    private static final class Refused extends IOException { Refused(String text) { super(text); } }
    private static final class ProtocolError extends IOException { ProtocolError(String text) { super(text); } }

    /** Reads one whole record by the size table, then handles it under the lock. */
    private void receive() throws IOException {
        DataInputStream in = input;
        int header = in.readUnsignedByte();
        int size = Protocol.SIZE[header];
        if (size == 0) throw new ProtocolError("nieznany nagłówek " + header);
        byte[] frame;
        if (Protocol.TYPE[header] == 0) {
            frame = new byte[size];
        } else {
            byte[] length = new byte[Protocol.TYPE[header] == 1 ? 2 : 4];
            in.readFully(length);
            ByteBuffer buffer = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN);
            int total = length.length == 2 ? buffer.getShort() & 0xffff : buffer.getInt();
            if (total < 1 + length.length || total > 1 << 20) throw new ProtocolError("długość " + total);
            frame = new byte[total];
            System.arraycopy(length, 0, frame, 1, length.length);
        }
        frame[0] = (byte) header;
        int start = Protocol.TYPE[header] == 0 ? 1 : Protocol.TYPE[header] == 1 ? 3 : 5;
        in.readFully(frame, start, frame.length - start);
        synchronized (this) { handle(frame, ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)); }
    }

    private void handle(byte[] frame, ByteBuffer b) throws IOException {
        int header = frame[0] & 0xff;
        switch (header) {
            case Protocol.HEADER_GC_HANDSHAKE: send(frame); break;
            case Protocol.HEADER_GC_PING: send(new byte[]{(byte) Protocol.HEADER_CG_PONG}); break;
            case Protocol.HEADER_GC_PHASE: phase(frame[1] & 0xff); break;
            case Protocol.HEADER_GC_AUTH_SUCCESS: loginKey = b.getInt(1) & 0xffffffffL; break;
            case Protocol.HEADER_GC_LOGIN_FAILURE: throw new Refused(refusal(string(frame, 1, 9)));
            case Protocol.HEADER_GC_EMPIRE: empire = frame[1] & 0xff; break;
            case Protocol.HEADER_GC_LOGIN_SUCCESS3: case Protocol.HEADER_GC_LOGIN_SUCCESS4:
                capacity = header == Protocol.HEADER_GC_LOGIN_SUCCESS3 ? Protocol.PLAYER_PER_ACCOUNT3 : Protocol.PLAYER_PER_ACCOUNT4;
                slots.clear();
                for (int i = 0; i < capacity; i++) {
                    int at = 1 + i * Protocol.TSimplePlayerInformation_size;
                    if (b.getInt(at + Protocol.TSimplePlayerInformation_dwID) != 0) slots.add(slot(frame, b, i, at));
                }
                listed = true;
                listener.characters(new ArrayList<>(slots));
                break;
            case Protocol.HEADER_GC_CREATE_SUCCESS:
                slots.add(slot(frame, b, frame[Protocol.TPacketGCPlayerCreateSuccess_bAccountCharacterSlot] & 0xff,
                        Protocol.TPacketGCPlayerCreateSuccess_kSimplePlayerInfomation));
                slots.sort(Comparator.comparingInt(value -> value.slot));
                listener.characters(new ArrayList<>(slots));
                break;
            case Protocol.HEADER_GC_CREATE_FAILURE:
                int reason = frame[1] & 0xff;
                listener.creationFailed(reason == 1 ? "Ta nazwa postaci jest już zajęta."
                        : reason == 2 ? "Nieprawidłowa nazwa postaci."
                        : reason == 3 ? "To miejsce postaci jest już zajęte." : "Serwer odrzucił tworzenie postaci.");
                break;
            case Protocol.HEADER_GC_MAIN_CHARACTER: case Protocol.HEADER_GC_MAIN_CHARACTER2_EMPIRE:
            case Protocol.HEADER_GC_MAIN_CHARACTER3_BGM: case Protocol.HEADER_GC_MAIN_CHARACTER4_BGM_VOL: {
                boolean old = header == Protocol.HEADER_GC_MAIN_CHARACTER || header == Protocol.HEADER_GC_MAIN_CHARACTER2_EMPIRE;
                boolean third = header == Protocol.HEADER_GC_MAIN_CHARACTER3_BGM;
                actors.clear();
                targetId = 0;
                combat.targetHp = -1;
                ownVid = b.getInt(Protocol.TPacketGCMainCharacter_dwVID);
                Actor own = new Actor();
                own.id = ownVid;
                own.type = 6;
                own.name = string(frame, Protocol.TPacketGCMainCharacter_szName, Protocol.CHARACTER_NAME_MAX_LEN + 1);
                own.x = b.getInt(old ? Protocol.TPacketGCMainCharacter_lX : third ? Protocol.TPacketGCMainCharacter3_BGM_lX : Protocol.TPacketGCMainCharacter4_BGM_VOL_lX);
                own.y = b.getInt(old ? Protocol.TPacketGCMainCharacter_lY : third ? Protocol.TPacketGCMainCharacter3_BGM_lY : Protocol.TPacketGCMainCharacter4_BGM_VOL_lY);
                own.empire = empire;
                actors.put(ownVid, own);
                listener.status("Wczytywanie świata…");
                send(new byte[]{(byte) Protocol.HEADER_CG_ENTERGAME});
                break;
            }
            case Protocol.HEADER_GC_POINTS:
                for (int type = 0; type < (Protocol.TPacketGCPoints_size - 1) / 4; type++)
                    point(type, b.getInt(Protocol.TPacketGCPoints_points + type * 4));
                combat();
                break;
            case Protocol.HEADER_GC_POINT_CHANGE:
                if (b.getInt(Protocol.TPacketGCPointChange_dwVID) == ownVid) {
                    point(frame[Protocol.TPacketGCPointChange_Type] & 0xff, b.getInt(Protocol.TPacketGCPointChange_value));
                    combat();
                }
                break;
            case Protocol.HEADER_GC_SKILL_LEVEL_NEW:
                combat.skills.clear();
                combat.grades.clear();
                for (int id = 0; id < (Protocol.TPacketGCSkillLevelNew_size - 1) / Protocol.TPlayerSkill_size; id++) {
                    int at = Protocol.TPacketGCSkillLevelNew_skills + id * Protocol.TPlayerSkill_size;
                    int level = frame[at + Protocol.TPlayerSkill_bLevel] & 0xff;
                    if (level == 0) continue;
                    combat.skills.put(id, level);
                    combat.grades.put(id, frame[at + Protocol.TPlayerSkill_bMasterType] & 0xff);
                }
                combat();
                break;
            case Protocol.HEADER_GC_ITEM_SET: case Protocol.HEADER_GC_ITEM_SET2: case Protocol.HEADER_GC_ITEM_UPDATE: {
                int window = frame[Protocol.TPacketGCItemSet_Cell + Protocol.TItemPos_window_type] & 0xff;
                int cell = b.getShort(Protocol.TPacketGCItemSet_Cell + Protocol.TItemPos_cell) & 0xffff;
                InventoryItem item = items.get(window << 16 | cell);
                if (header == Protocol.HEADER_GC_ITEM_UPDATE) {
                    if (item != null) item.count = b.getInt(Protocol.TPacketGCItemUpdate_count);
                } else {
                    item = new InventoryItem();
                    item.window = window;
                    item.cell = cell;
                    item.vnum = b.getInt(Protocol.TPacketGCItemSet_vnum);
                    item.count = b.getInt(Protocol.TPacketGCItemSet_count);
                    items.put(window << 16 | cell, item);
                }
                if (item != null && (item.vnum == 0 || item.count <= 0)) items.remove(window << 16 | cell);
                ArrayList<InventoryItem> list = new ArrayList<>();
                for (InventoryItem value : items.values()) {
                    InventoryItem copy = new InventoryItem();
                    copy.window = value.window; copy.cell = value.cell; copy.vnum = value.vnum; copy.count = value.count;
                    list.add(copy);
                }
                list.sort(Comparator.comparingInt(value -> value.window << 16 | value.cell));
                listener.inventory(list);
                break;
            }
            case Protocol.HEADER_GC_CHARACTER_ADD: case Protocol.HEADER_GC_CHARACTER_ADD2: {
                boolean full = header == Protocol.HEADER_GC_CHARACTER_ADD2;
                int vid = b.getInt(Protocol.TPacketGCCharacterAdd_dwVID);
                Actor actor = vid == ownVid && actors.containsKey(vid) ? actors.get(vid) : new Actor();
                actor.id = vid;
                actor.dead = false;
                actor.angle = b.getFloat(full ? Protocol.TPacketGCCharacterAdd2_angle : 5);
                actor.x = b.getInt(full ? Protocol.TPacketGCCharacterAdd2_x : Protocol.TPacketGCCharacterAdd_x);
                actor.y = b.getInt(full ? Protocol.TPacketGCCharacterAdd2_y : Protocol.TPacketGCCharacterAdd_y);
                actor.type = frame[full ? Protocol.TPacketGCCharacterAdd2_bType : Protocol.TPacketGCCharacterAdd_bType] & 0xff;
                actor.race = b.getShort(full ? Protocol.TPacketGCCharacterAdd2_wRaceNum : Protocol.TPacketGCCharacterAdd_wRaceNum) & 0xffff;
                int speeds = full ? Protocol.TPacketGCCharacterAdd2_wRaceNum + 2 : Protocol.TPacketGCCharacterAdd_wRaceNum + 2;
                actor.movementSpeed = frame[speeds] & 0xff;
                actor.attackSpeed = frame[speeds + 1] & 0xff;
                if (full) {
                    actor.name = string(frame, Protocol.TPacketGCCharacterAdd2_name, Protocol.CHARACTER_NAME_MAX_LEN + 1);
                    parts(actor, b, Protocol.TPacketGCCharacterAdd2_awPart);
                    actor.empire = frame[Protocol.TPacketGCCharacterAdd2_bEmpire] & 0xff;
                    guild(actor, b.getInt(Protocol.TPacketGCCharacterAdd2_dwGuild));
                    actor.alignment = b.getShort(Protocol.TPacketGCCharacterAdd2_sAlignment);
                    actor.mount = b.getInt(Protocol.TPacketGCCharacterAdd2_dwMountVnum);
                }
                actors.put(vid, actor);
                if (vid == ownVid) {
                    combat.dead = false;
                    combat.mount = actor.mount;
                    combat();
                }
                world();
                break;
            }
            case Protocol.HEADER_GC_CHAR_ADDITIONAL_INFO: {
                Actor actor = actors.get(b.getInt(Protocol.TPacketGCCharacterAdditionalInfo_dwVID));
                if (actor == null) break;
                actor.name = string(frame, Protocol.TPacketGCCharacterAdditionalInfo_name, Protocol.CHARACTER_NAME_MAX_LEN + 1);
                parts(actor, b, Protocol.TPacketGCCharacterAdditionalInfo_awPart);
                actor.empire = frame[Protocol.TPacketGCCharacterAdditionalInfo_bEmpire] & 0xff;
                guild(actor, b.getInt(Protocol.TPacketGCCharacterAdditionalInfo_dwGuildID));
                actor.level = b.getInt(Protocol.TPacketGCCharacterAdditionalInfo_dwLevel);
                actor.alignment = b.getInt(Protocol.TPacketGCCharacterAdditionalInfo_sAlignment);
                actor.pkMode = frame[Protocol.TPacketGCCharacterAdditionalInfo_bPKMode] & 0xff;
                actor.mount = b.getInt(Protocol.TPacketGCCharacterAdditionalInfo_dwMountVnum);
                world();
                break;
            }
            case Protocol.HEADER_GC_CHARACTER_UPDATE: {
                Actor actor = actors.get(b.getInt(Protocol.TPacketGCCharacterUpdate_dwVID));
                if (actor == null) break;
                parts(actor, b, Protocol.TPacketGCCharacterUpdate_awPart);
                guild(actor, b.getInt(Protocol.TPacketGCCharacterUpdate_dwGuildID));
                actor.level = frame[Protocol.TPacketGCCharacterUpdate_bLevel] & 0xff;
                actor.alignment = b.getShort(Protocol.TPacketGCCharacterUpdate_sAlignment);
                actor.mount = b.getInt(Protocol.TPacketGCCharacterUpdate_dwMountVnum);
                if (actor.id == ownVid) {
                    combat.mount = actor.mount;
                    combat();
                }
                world();
                break;
            }
            case Protocol.HEADER_GC_CHARACTER_MOVE: {
                Actor actor = actors.get(b.getInt(Protocol.TPacketGCCharacterMove_dwVID));
                if (actor == null) break;
                int function = frame[Protocol.TPacketGCCharacterMove_bFunc] & 0xff;
                actor.x = b.getInt(Protocol.TPacketGCCharacterMove_lX);
                actor.y = b.getInt(Protocol.TPacketGCCharacterMove_lY);
                actor.angle = (frame[Protocol.TPacketGCCharacterMove_bRot] & 0xff) * 5f;
                actor.moving = function == Protocol.FUNC_MOVE;
                if (function == Protocol.FUNC_ATTACK || function == Protocol.FUNC_COMBO || (function & Protocol.FUNC_SKILL) != 0) {
                    actor.action = function;
                    actor.actionArg = frame[Protocol.TPacketGCCharacterMove_bArg] & 0xff;
                    actor.actionAt = System.currentTimeMillis();
                }
                world();
                break;
            }
            case Protocol.HEADER_GC_CHARACTER_DEL:
                actors.remove(b.getInt(1));
                if (b.getInt(1) == targetId) { targetId = 0; combat.targetHp = -1; combat(); }
                world();
                break;
            case Protocol.HEADER_GC_DEAD: {
                Actor actor = actors.get(b.getInt(1));
                if (actor == null) break;
                actor.dead = true;
                if (actor.id == ownVid) { combat.dead = true; combat(); }
                world();
                break;
            }
            case Protocol.HEADER_GC_TARGET:
                if (b.getInt(1) == targetId && targetId != 0) { combat.targetHp = frame[5] & 0xff; combat(); }
                break;
            case Protocol.HEADER_GC_DAMAGE_INFO: listener.damage(b.getInt(1), b.getInt(6)); break;
            case Protocol.HEADER_GC_CHAT: listener.chat(frame[3] & 0xff, b.getInt(4), string(frame, 9, frame.length - 9)); break;
            case Protocol.HEADER_GC_NOTICE: listener.notice(string(frame, 3, frame.length - 3)); break;
            case Protocol.HEADER_GC_MESSENGER: {
                Map<String, Boolean> friends = new LinkedHashMap<>();
                for (int at = 4; at + 2 <= frame.length; at += 2 + (frame[at + 1] & 0xff))
                    friends.put(string(frame, at + 2, frame[at + 1] & 0xff), frame[at] != 0);
                listener.friends(friends);
                break;
            }
            case Protocol.HEADER_GC_GUILD:
                if ((frame[3] & 0xff) != Protocol.GUILD_SUBHEADER_GC_GUILD_NAME) break;
                for (int at = 4; at + 4 + Protocol.GUILD_NAME_MAX_LEN + 1 <= frame.length; at += 4 + Protocol.GUILD_NAME_MAX_LEN + 1)
                    guildNames.put(b.getInt(at), string(frame, at + 4, Protocol.GUILD_NAME_MAX_LEN + 1));
                for (Actor actor : actors.values()) guild(actor, actor.guildId);
                world();
                break;
            case Protocol.HEADER_ITEMSHOP:
                try {
                    shop.receive(frame);
                    listener.itemshop(shop.copy());
                } catch (IllegalArgumentException exception) {
                    Log.w("RabbitShop", "Itemshop frame ignored", exception);
                }
                break;
            case Protocol.HEADER_GC_WARP:
                game(b.getShort(13) & 0xffff);
                send(new byte[]{(byte) Protocol.HEADER_CG_CHARACTER_SELECT, (byte) selectedSlot});
                break;
            default:
                break;
        }
    }

    private void phase(int phase) throws IOException {
        if (phase == Protocol.PHASE_AUTH) {
            ByteBuffer record = record(Protocol.TPacketCGLogin3_size, Protocol.HEADER_CG_LOGIN3);
            put(record, Protocol.TPacketCGLogin3_name, login, Protocol.ID_MAX_NUM + 1);
            put(record, Protocol.TPacketCGLogin3_pwd, password, Protocol.PASS_MAX_NUM + 1);
            for (int i = 0; i < 4; i++) record.putInt(Protocol.TPacketCGLogin3_adwClientKey + i * 4, clientKey[i]);
            put(record, Protocol.TPacketCGLogin3_hwid, clientName, Protocol.HWID_MAX_LEN + 1);
            put(record, Protocol.TPacketCGLogin3_pin, pin, Protocol.TPacketCGLogin3_size - Protocol.TPacketCGLogin3_pin);
            listener.status("Logowanie…");
            send(record.array());
            java.util.Arrays.fill(record.array(), (byte) 0);
        } else if (phase == Protocol.PHASE_LOGIN) {
            ByteBuffer check = record(7, Protocol.HEADER_CG_CHECK_VERSION);
            check.putShort(1, (short) 7).putInt(3, version);
            send(check.array());
            ByteBuffer record = record(Protocol.TPacketCGLogin2_size, Protocol.HEADER_CG_LOGIN2);
            put(record, Protocol.TPacketCGLogin2_name, login, Protocol.ID_MAX_NUM + 1);
            record.putInt(Protocol.TPacketCGLogin2_login_key, (int) loginKey);
            for (int i = 0; i < 4; i++) record.putInt(Protocol.TPacketCGLogin2_adwClientKey + i * 4, clientKey[i]);
            send(record.array());
        } else if (phase == Protocol.PHASE_SELECT) {
            listener.status("Wybór postaci");
        }
    }

    private static String refusal(String word) {
        switch (word) {
            case "NOID": return "Nie ma takiego konta.";
            case "WRONGPWD": return "Nieprawidłowe hasło.";
            case "WRONGPIN": return "Nieprawidłowy PIN.";
            case "VERSION": return "Wersja klienta jest nieaktualna.";
            case "ALREADY": return "To konto jest już zalogowane.";
            default: return "Serwer odrzucił logowanie (" + word + ").";
        }
    }

    private CharacterSlot slot(byte[] frame, ByteBuffer b, int index, int at) {
        CharacterSlot slot = new CharacterSlot();
        slot.slot = index;
        slot.name = string(frame, at + Protocol.TSimplePlayerInformation_szName, Protocol.CHARACTER_NAME_MAX_LEN + 1);
        slot.level = frame[at + Protocol.TSimplePlayerInformation_byLevel] & 0xff;
        slot.port = b.getShort(at + Protocol.TSimplePlayerInformation_wPort) & 0xffff;
        return slot;
    }

    private void point(int type, int value) {
        Actor own = actors.get(ownVid);
        switch (type) {
            case Protocol.POINT_LEVEL: combat.level = value; if (own != null) own.level = value; break;
            case Protocol.POINT_EXP: combat.exp = value & 0xffffffffL; break;
            case Protocol.POINT_NEXT_EXP: combat.nextExp = value & 0xffffffffL; break;
            case Protocol.POINT_HP: combat.hp = value; break;
            case Protocol.POINT_MAX_HP: combat.maxHp = value; break;
            case Protocol.POINT_SP: combat.sp = value; break;
            case Protocol.POINT_MAX_SP: combat.maxSp = value; break;
            case Protocol.POINT_ATT_SPEED: if (own != null) own.attackSpeed = value; break;
            case Protocol.POINT_MOV_SPEED: if (own != null) own.movementSpeed = value; break;
            case Protocol.POINT_CASTING_SPEED: combat.castSpeed = value; if (own != null) own.castSpeed = value; break;
            default: break;
        }
    }

    private static void parts(Actor actor, ByteBuffer b, int at) {
        actor.body = b.getShort(at + Protocol.PART_MAIN * 2) & 0xffff;
        actor.weapon = b.getShort(at + Protocol.PART_WEAPON * 2) & 0xffff;
        actor.hair = b.getShort(at + Protocol.PART_HAIR * 2) & 0xffff;
    }

    private void guild(Actor actor, int id) {
        actor.guildId = id;
        actor.guildName = guildNames.getOrDefault(id, "");
    }

    /** Hands the listener a new CombatState, with its own maps. */
    private void combat() {
        CombatState state = new CombatState();
        state.level = combat.level; state.hp = combat.hp; state.maxHp = combat.maxHp;
        state.sp = combat.sp; state.maxSp = combat.maxSp; state.exp = combat.exp; state.nextExp = combat.nextExp;
        state.dead = combat.dead; state.targetHp = combat.targetHp; state.mount = combat.mount;
        state.castSpeed = combat.castSpeed;
        state.skills = new HashMap<>(combat.skills);
        state.grades = new HashMap<>(combat.grades);
        state.cooldowns = new HashMap<>(combat.cooldowns);
        listener.combat(state);
    }

    private void world() {
        Actor own = actors.get(ownVid);
        if (own != null) listener.world(ownVid, own.x, own.y, new ArrayList<>(actors.values()));
    }

    int characterCapacity() { return capacity; }

    int empire() { return empire; }

    /** Sends the kingdom first when the account has none, then the creation record. */
    void createCharacter(int slot, String name, int clazz, int gender, int empire) {
        try {
            byte[] record = CharacterCreation.packet(slot, name, clazz, gender);
            synchronized (this) {
                if (this.empire == 0) {
                    send(new byte[]{(byte) Protocol.HEADER_CG_EMPIRE, (byte) empire});
                    this.empire = empire;
                }
                send(record);
            }
        } catch (IllegalArgumentException | IOException exception) {
            listener.creationFailed(exception instanceof IOException ? "Brak połączenia z serwerem." : exception.getMessage());
        }
    }

    /** Enters the game with a slot, first moving to the game port its record names. */
    void select(int slot) {
        try {
            int slotPort = port;
            synchronized (this) {
                for (CharacterSlot value : slots) if (value.slot == slot && value.port != 0) slotPort = value.port;
                selectedSlot = slot;
            }
            if (slotPort != port) game(slotPort);
            send(new byte[]{(byte) Protocol.HEADER_CG_CHARACTER_SELECT, (byte) slot});
        } catch (IOException exception) {
            fail(exception, socket);
        }
    }

    synchronized void move(int x, int y, float angle, boolean moving) {
        Actor own = actors.get(ownVid);
        if (own == null) return;
        own.x = x;
        own.y = y;
        own.angle = angle;
        own.moving = moving;
        quietly(move(moving ? Protocol.FUNC_MOVE : Protocol.FUNC_WAIT, 0, own));
        world();
    }

    private byte[] move(int function, int argument, Actor own) {
        ByteBuffer record = record(Protocol.TPacketGCCharacterMove_size, Protocol.HEADER_CG_MOVE);
        record.put(Protocol.TPacketGCCharacterMove_bFunc, (byte) function);
        record.put(Protocol.TPacketGCCharacterMove_bArg, (byte) argument);
        record.put(Protocol.TPacketGCCharacterMove_bRot, (byte) (Math.floorMod(Math.round(own.angle), 360) / 5));
        record.putInt(Protocol.TPacketGCCharacterMove_dwVID, own.id);
        record.putInt(Protocol.TPacketGCCharacterMove_lX, own.x);
        record.putInt(Protocol.TPacketGCCharacterMove_lY, own.y);
        record.putInt(Protocol.TPacketGCCharacterMove_dwTime, (int) System.currentTimeMillis());
        return record.array();
    }

    synchronized void target(int vid) {
        targetId = vid;
        combat.targetHp = -1;
        combat();
        ByteBuffer record = record(5, Protocol.HEADER_CG_TARGET);
        record.putInt(1, vid);
        quietly(record.array());
    }

    int targetId() { return targetId; }

    Actor targetActor() { return targetId == 0 ? null : actors.get(targetId); }

    /**
     * Attacks a living target, no faster than the own attack speed allows (100 = one blow in 900
     * ms). Blows within two seconds of each other walk through the combo.
     */
    synchronized void attack() {
        Actor own = actors.get(ownVid), target = targetActor();
        long now = System.currentTimeMillis();
        if (own == null || target == null || target.dead || combat.dead
                || now - lastAttack < 90_000L / Math.max(1, own.attackSpeed)) return;
        comboStep = now - lastAttack > 2000 ? 0 : comboStep + 1;
        lastAttack = now;
        int motion = comboMotion == null ? 0 : comboMotion.combo(own.race, own.body, own.weapon, own.mount > 0 ? 1 : 0, comboStep);
        own.action = motion > 0 ? Protocol.FUNC_COMBO : Protocol.FUNC_ATTACK;
        own.actionArg = motion;
        own.actionAt = now;
        quietly(move(own.action, motion, own));
        quietly(attackRecord(0, target.id));
        world();
    }

    private static byte[] attackRecord(int type, int victim) {
        ByteBuffer record = record(Protocol.TPacketCGAttack_size, Protocol.HEADER_CG_ATTACK);
        record.put(1, (byte) type).putInt(Protocol.TPacketCGAttack_dwVictimVID, victim);
        return record.array();
    }

    /**
     * Uses a skill unless it is cooling down or, when offensive, no living target is in range.
     * Each hit goes out at its time in seconds; a melee hit only while the target is still in
     * range, a shot whatever the distance. Returns true when the skill was sent.
     */
    synchronized boolean skill(int id, int motion, int cooldownSeconds, int range, boolean offensive, boolean shoot, float[] hits) {
        Actor own = actors.get(ownVid), target = targetActor();
        long now = System.currentTimeMillis();
        if (own == null || combat.dead || combat.cooldowns.getOrDefault(id, 0L) > now) return false;
        if (offensive && (target == null || target.dead || Math.hypot(target.x - own.x, target.y - own.y) > range)) return false;
        ByteBuffer record = record(Protocol.TPacketCGUseSkill_size, Protocol.HEADER_CG_USE_SKILL);
        record.putInt(Protocol.TPacketCGUseSkill_dwVnum, id).putInt(Protocol.TPacketCGUseSkill_dwTargetVID, offensive ? target.id : 0);
        try {
            send(record.array());
        } catch (IOException exception) {
            return false;
        }
        own.action = Protocol.FUNC_SKILL | motion;
        own.actionArg = 0;
        own.actionAt = now;
        quietly(move(own.action, 0, own));
        combat.cooldowns.put(id, now + cooldownSeconds * 1000L * 100L / Math.max(100, combat.castSpeed));
        if (offensive) for (float hit : hits) timer.schedule(() -> {
            synchronized (this) {
                if (!target.dead && actors.get(target.id) == target
                        && (shoot || Math.hypot(target.x - own.x, target.y - own.y) <= range))
                    quietly(attackRecord(id, target.id));
            }
        }, Math.round(hit * 1000), TimeUnit.MILLISECONDS);
        combat();
        world();
        return true;
    }

    /** Sends a chat line on a channel; blank text is not sent. */
    boolean chat(String text, int channel) {
        if (text == null || text.trim().isEmpty()) return false;
        byte[] raw = text.getBytes(TEXT);
        ByteBuffer record = record(4 + raw.length + 1, Protocol.HEADER_CG_CHAT);
        record.putShort(1, (short) record.capacity()).put(3, (byte) channel);
        System.arraycopy(raw, 0, record.array(), 4, raw.length);
        try {
            send(record.array());
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    void useItem(InventoryItem item) {
        ByteBuffer record = record(1 + Protocol.TItemPos_size, Protocol.HEADER_CG_ITEM_USE);
        record.put(1 + Protocol.TItemPos_window_type, (byte) item.window).putShort(1 + Protocol.TItemPos_cell, (short) item.cell);
        quietly(record.array());
    }

    void horse() { quietly(new byte[]{(byte) Protocol.HEADER_CG_HORSE}); }

    void revive() { quietly(new byte[]{(byte) Protocol.HEADER_CG_REVIVE}); }

    void itemshop(boolean open) { quietly(shopRecord(open ? Protocol.ITEMSHOP_OPEN : Protocol.ITEMSHOP_CLOSE, 6)); }

    void buyItemshop(int index) {
        byte[] record = shopRecord(Protocol.ITEMSHOP_BUY, 10);
        ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).putInt(6, index);
        quietly(record);
    }

    private static byte[] shopRecord(int kind, int length) {
        ByteBuffer record = record(length, Protocol.HEADER_ITEMSHOP);
        record.putInt(1, length).put(5, (byte) kind);
        return record.array();
    }

    /** Ends the session silently. */
    void close() {
        closed = true;
        timer.shutdownNow();
        Socket current = socket;
        try {
            if (current != null) current.close();
        } catch (IOException ignored) { }
    }

    private static ByteBuffer record(int size, int header) {
        ByteBuffer record = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        record.put(0, (byte) header);
        return record;
    }

    private void send(byte[] record) throws IOException {
        OutputStream out = output;
        if (out == null) throw new IOException("not connected");
        synchronized (out) { out.write(record); out.flush(); }
    }

    /** Sends a record from a game action; a lost connection shows through the reader instead. */
    private void quietly(byte[] record) {
        try {
            send(record);
        } catch (IOException exception) {
            Log.w("RabbitNetwork", "Send failed", exception);
        }
    }

    private static void put(ByteBuffer record, int at, String text, int width) {
        byte[] raw = text.getBytes(TEXT);
        System.arraycopy(raw, 0, record.array(), at, Math.min(raw.length, width - 1));
    }

    private static void put(ByteBuffer record, int at, char[] secret, int width) {
        ByteBuffer raw = TEXT.encode(CharBuffer.wrap(secret));
        int length = Math.min(raw.remaining(), width - 1);
        raw.get(record.array(), at, length);
        java.util.Arrays.fill(raw.array(), (byte) 0);
    }

    private static String string(byte[] frame, int at, int width) {
        int end = at;
        while (end < Math.min(frame.length, at + width) && frame[end] != 0) end++;
        return new String(frame, at, end - at, TEXT);
    }
}
