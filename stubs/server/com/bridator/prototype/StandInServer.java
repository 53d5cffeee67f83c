/*
 * Stand-in for the game's auth and game servers: a plain loopback replacement (127.0.0.1 only)
 * that the client and its tests talk to. It is not the real server. It speaks the wire layout that
 * Protocol.java gives and GameConnection.java writes and reads, and computes every answer from what
 * it is sent and holds: accounts given on start, a login key per auth success, kingdoms,
 * characters in memory for the life of the process, a small spawn with mobs that take damage, die,
 * respawn and hit back, items, a friends list of the other accounts and an item shop. Plain JDK:
 * one thread per connection and a small timer pool.
 *
 * In-process: new StandInServer(authPort, gamePort, "login:password:pin[:10]", ...).start(),
 * then close(). Port 0 picks a free port (see authPort()/gamePort()). main() serves 28000/17105.
 */
package com.bridator.prototype;

import static com.bridator.prototype.Protocol.*;

import com.bridator.prototype.ItemShopState.Offer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public final class StandInServer implements Closeable {
  static final Charset TEXT = Charset.forName("windows-1250");
  static final int MIN_VERSION = 1010016;
  static final int SPAWN_X = 12800, SPAWN_Y = 12800;
  static final int HORSE_MOUNT = 20030, POTION_HP = 27001, POTION_SP = 27004, STACK_MAX = 200;
  static final int SHOP_FRAME = 6;
  /** Offer currencies as the shop panel reads them: 1 dragon coins, 2 dragon marks. */
  static final int COINS = 1, MARKS = 2;
  /** The one guild every player character belongs to. */
  static final int GUILD_ID = 10;
  static final String GUILD_NAME = "Straz Brzasku";
  /** Mob spawn points: race, x and y offset from the spawn (400..1500 units away). */
  static final int[][] MOB_SPAWNS = {{101, 500, 0}, {101, -400, 700}, {102, 0, -900}, {102, 1000, 800},
      {8001, -1200, -600}};
  /** Mob kinds: race, level, max HP, damage dealt to the player per hit, experience given. */
  static final int[][] MOB_KINDS = {{101, 1, 120, 12, 30}, {102, 3, 250, 25, 70}, {8001, 5, 600, 0, 200}};
  /** The skills every character has at level 1, grade 0. */
  static final int[] SKILLS = {1, 2, 3};

  static final class Account {
    final String login, password, pin;
    final int capacity;
    final Player[] slots;
    final Map<Integer, Long> progress = new HashMap<>();
    int empire, loginKey;
    long coins = 500, marks = 40;
    Session session; // the live game connection, null while offline

    Account(String spec) {
      String[] part = spec.split(":");
      if (part.length < 3 || part.length > 4 || part[0].isEmpty() || part.length == 4 && !part[3].equals("10")) {
        throw new IllegalArgumentException("account must be login:password:pin[:10], got " + spec);
      }
      login = part[0]; password = part[1]; pin = part[2];
      capacity = part.length == 4 ? PLAYER_PER_ACCOUNT4 : PLAYER_PER_ACCOUNT3;
      slots = new Player[capacity];
    }
  }

  static final class Player {
    int id, race, level = 1, exp, hp, sp, x = SPAWN_X, y = SPAWN_Y, angle, mount;
    String name;
    final TreeMap<Integer, int[]> items = new TreeMap<>(); // cell -> {vnum, count}

    int maxHp() { return 200 + 40 * level; }
    int maxSp() { return 100 + 20 * level; }
    int nextExp() { return 100 * level * level; }
    int vnumAt(int cell) { int[] item = items.get(cell); return item == null ? 0 : item[0]; }
    int[] parts() {
      int body = vnumAt(BAG_SLOT_COUNT + WEAR_COSTUME_BODY), weapon = vnumAt(BAG_SLOT_COUNT + WEAR_COSTUME_WEAPON);
      int[] parts = new int[PART_MAX_NUM];
      parts[PART_MAIN] = body != 0 ? body : vnumAt(BAG_SLOT_COUNT + WEAR_BODY);
      parts[PART_WEAPON] = weapon != 0 ? weapon : vnumAt(BAG_SLOT_COUNT + WEAR_WEAPON);
      parts[PART_HAIR] = vnumAt(BAG_SLOT_COUNT + WEAR_COSTUME_HAIR);
      return parts;
    }
  }

  static final class Mob {
    int vid, spawn, race, level, hp, maxHp, damage, exp, x, y;
    boolean angry, dead;
    int percent() { return hp <= 0 ? 0 : Math.max(1, hp * 100 / maxHp); }
  }

  private final int authPortWanted, gamePortWanted;
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  private final Map<Integer, Integer> skillCosts = loadSkillCosts();
  private final List<Offer> offers = new ArrayList<>();
  private final List<Thread> acceptors = new ArrayList<>();
  private final AtomicInteger vids = new AtomicInteger(1000), ids = new AtomicInteger(1);
  private final Random random = new Random();
  private ScheduledExecutorService timers;
  private ServerSocket authSocket, gameSocket;
  private volatile boolean closed;
  /** Which of the four main-character records a select answers with (15, 113, 137 or 138). */
  volatile int mainCharacter = HEADER_GC_MAIN_CHARACTER2_EMPIRE;

  public StandInServer(int authPort, int gamePort, String... accountSpecs) {
    authPortWanted = authPort;
    gamePortWanted = gamePort;
    for (String spec : accountSpecs) {
      Account account = new Account(spec);
      accounts.put(account.login, account);
    }
    long now = System.currentTimeMillis() / 1000;
    offers.add(offer(1, POTION_HP, 10, 50, COINS, 0));
    Offer promoted = offer(2, POTION_SP, 10, 60, COINS, 0);
    promoted.promotion = 40; promoted.promoStart = now - 3600; promoted.promoEnd = now + 30 * 86400L;
    offers.add(promoted);
    offers.add(offer(3, 11200, 1, 30, MARKS, 1));
    offers.add(offer(4, 10, 1, 120, COINS, 30));
    Offer later = offer(5, POTION_HP, 50, 150, COINS, 0);
    later.start = now + 30 * 86400L; later.end = later.start + 7 * 86400L;
    offers.add(later);
  }

  private static Offer offer(int index, int vnum, long count, long price, int currency, int minLevel) {
    Offer offer = new Offer();
    offer.index = index; offer.vnum = vnum; offer.count = count; offer.price = price;
    offer.currency = currency; offer.minLevel = minLevel;
    return offer;
  }

  public synchronized void start() throws IOException {
    if (timers != null) throw new IllegalStateException("already started");
    timers = Executors.newScheduledThreadPool(2, task -> {
      Thread thread = new Thread(task, "standin-timer");
      thread.setDaemon(true);
      return thread;
    });
    try {
      authSocket = listen(authPortWanted);
      gameSocket = listen(gamePortWanted);
    } catch (IOException exception) {
      close();
      throw exception;
    }
    accept(authSocket, false);
    accept(gameSocket, true);
  }

  public int authPort() { return authSocket.getLocalPort(); }
  public int gamePort() { return gameSocket.getLocalPort(); }

  private static ServerSocket listen(int port) throws IOException {
    ServerSocket socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
    return socket;
  }

  private void accept(ServerSocket server, boolean game) {
    Thread thread = new Thread(() -> {
      while (!closed) {
        try {
          Socket client = server.accept();
          client.setTcpNoDelay(true);
          Session session = new Session(client, game);
          sessions.add(session);
          if (closed) { session.kill(); break; }
          session.thread = new Thread(session, game ? "standin-game" : "standin-auth");
          session.thread.setDaemon(true);
          session.thread.start();
        } catch (IOException exception) {
          if (server.isClosed()) break;
        }
      }
    }, game ? "standin-game-accept" : "standin-auth-accept");
    thread.setDaemon(true);
    thread.start();
    acceptors.add(thread);
  }

  /** Closes the listening sockets, every connection and the timers. Idempotent. */
  @Override public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    for (ServerSocket socket : new ServerSocket[] {authSocket, gameSocket}) {
      try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }
    List<Thread> threads = new ArrayList<>(acceptors);
    for (Session session : sessions) {
      session.kill();
      if (session.thread != null) threads.add(session.thread);
    }
    if (timers != null) timers.shutdownNow();
    for (Thread thread : threads) {
      try { thread.join(1000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
    }
  }

  public static void main(String[] args) throws Exception {
    String[] specs = args.length > 0 ? args : new String[] {"tester:haslo123:1234", "druh:haslo123:1234:10"};
    StandInServer server = new StandInServer(28000, 17105, specs);
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    System.out.println("Stand-in server listening on 127.0.0.1: auth " + server.authPort() + ", game "
        + server.gamePort() + ", accounts " + String.join(", ", server.accounts.keySet()));
    new CountDownLatch(1).await();
  }

  // ---- records ----

  static ByteBuffer record(int header) { return record(header, SIZE[header]); }

  static ByteBuffer record(int header, int size) {
    ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(0, (byte) header);
    return buffer;
  }

  static ByteBuffer wrap(byte[] bytes) { return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); }

  /** Writes text NUL-padded into a fixed field of `width` bytes, always leaving a final NUL. */
  static void text(ByteBuffer buffer, int offset, int width, String value) {
    byte[] bytes = value.getBytes(TEXT);
    for (int i = 0; i < Math.min(bytes.length, width - 1); i++) buffer.put(offset + i, bytes[i]);
  }

  /** Reads a NUL-terminated string out of a fixed field. */
  static String text(byte[] bytes, int offset, int width) {
    int end = offset, limit = Math.min(bytes.length, offset + width);
    while (end < limit && bytes[end] != 0) end++;
    return new String(bytes, offset, end - offset, TEXT);
  }

  /** A TYPE 1 record: header, u16 total length, then the body. */
  static byte[] sized(int header, byte[] body) {
    ByteBuffer buffer = record(header, 3 + body.length);
    buffer.putShort(1, (short) (3 + body.length));
    buffer.position(3);
    buffer.put(body);
    return buffer.array();
  }

  static byte[] withNul(String value) {
    byte[] bytes = value.getBytes(TEXT);
    return Arrays.copyOf(bytes, bytes.length + 1);
  }

  static byte[] phase(int phase) { return new byte[] {(byte) HEADER_GC_PHASE, (byte) phase}; }

  static byte[] loginFailure(String status) {
    ByteBuffer buffer = record(HEADER_GC_LOGIN_FAILURE);
    text(buffer, 1, 9, status);
    return buffer.array();
  }

  static byte[] vidRecord(int header, int vid) {
    ByteBuffer buffer = record(header);
    buffer.putInt(1, vid);
    return buffer.array();
  }

  static byte[] target(int vid, int percent) {
    ByteBuffer buffer = record(HEADER_GC_TARGET);
    buffer.putInt(1, vid).put(5, (byte) percent);
    return buffer.array();
  }

  static byte[] damage(int vid, int amount) {
    ByteBuffer buffer = record(HEADER_GC_DAMAGE_INFO);
    buffer.putInt(1, vid).put(5, (byte) 1).putInt(6, amount);
    return buffer.array();
  }

  static byte[] pointChange(int vid, int type, int amount, int value) {
    ByteBuffer buffer = record(HEADER_GC_POINT_CHANGE);
    buffer.putInt(TPacketGCPointChange_dwVID, vid).put(TPacketGCPointChange_Type, (byte) type);
    buffer.putInt(9, amount).putInt(TPacketGCPointChange_value, value);
    return buffer.array();
  }

  static byte[] itemSet(int cell, int[] item) {
    ByteBuffer buffer = record(HEADER_GC_ITEM_SET);
    buffer.put(TPacketGCItemSet_Cell + TItemPos_window_type, (byte) 1);
    buffer.putShort(TPacketGCItemSet_Cell + TItemPos_cell, (short) cell);
    if (item != null && item[1] > 0) buffer.putInt(TPacketGCItemSet_vnum, item[0]).putInt(TPacketGCItemSet_count, item[1]);
    return buffer.array();
  }

  static byte[] additionalInfo(int vid, String name, int[] parts, int empire, int guild, int level, int mount) {
    ByteBuffer buffer = record(HEADER_GC_CHAR_ADDITIONAL_INFO);
    buffer.putInt(TPacketGCCharacterAdditionalInfo_dwVID, vid);
    text(buffer, TPacketGCCharacterAdditionalInfo_name, CHARACTER_NAME_MAX_LEN + 1, name);
    for (int i = 0; i < PART_MAX_NUM; i++) buffer.putShort(TPacketGCCharacterAdditionalInfo_awPart + 2 * i, (short) parts[i]);
    buffer.put(TPacketGCCharacterAdditionalInfo_bEmpire, (byte) empire).putInt(TPacketGCCharacterAdditionalInfo_dwGuildID, guild);
    buffer.putInt(TPacketGCCharacterAdditionalInfo_dwLevel, level);
    buffer.putInt(TPacketGCCharacterAdditionalInfo_dwMountVnum, mount);
    return buffer.array();
  }

  static void simplePlayer(ByteBuffer buffer, int offset, Player player, int port) {
    buffer.putInt(offset + TSimplePlayerInformation_dwID, player.id);
    text(buffer, offset + TSimplePlayerInformation_szName, CHARACTER_NAME_MAX_LEN + 1, player.name);
    buffer.put(offset + TSimplePlayerInformation_byJob, (byte) player.race);
    buffer.put(offset + TSimplePlayerInformation_byLevel, (byte) player.level);
    buffer.putInt(offset + TSimplePlayerInformation_x, player.x).putInt(offset + TSimplePlayerInformation_y, player.y);
    buffer.putShort(offset + TSimplePlayerInformation_wPort, (short) port);
  }

  static byte[] shopFrame(int kind, byte[] payload) {
    ByteBuffer buffer = record(HEADER_ITEMSHOP, SHOP_FRAME + payload.length);
    buffer.putInt(1, SHOP_FRAME + payload.length).put(5, (byte) kind);
    buffer.position(SHOP_FRAME);
    buffer.put(payload);
    return buffer.array();
  }

  // ---- skill costs: the cost formula of skills.json at skill level 1, else 20/30/40 ----

  static Map<Integer, Integer> loadSkillCosts() {
    Map<Integer, Integer> costs = new HashMap<>(Map.of(1, 20, 2, 30, 3, 40));
    try {
      String json = Files.readString(Paths.get(System.getProperty("standin.skills", "src/main/assets/skills.json")),
          StandardCharsets.UTF_8);
      Matcher entry = Pattern.compile("\\{[^{}]*\\}").matcher(json);
      while (entry.find()) {
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(entry.group());
        Matcher cost = Pattern.compile("\"cost\"\\s*:\\s*\"([^\"]*)\"").matcher(entry.group());
        if (id.find() && cost.find()) {
          // Level 1, as the client's SP check evaluates it.
          double value = SkillCatalog.evaluate(cost.group(1), 1);
          if (value >= 0 && !Double.isInfinite(value)) costs.put(Integer.parseInt(id.group(1)), (int) Math.ceil(value));
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // no asset or an unreadable one: keep the plain costs
    }
    return costs;
  }

  static boolean isSkill(int id) {
    for (int skill : SKILLS) if (skill == id) return true;
    return false;
  }

  static int[] mobKind(int race) {
    for (int[] kind : MOB_KINDS) if (kind[0] == race) return kind;
    throw new IllegalArgumentException("no mob race " + race);
  }

  /** The equipment position an item is worn at, or -1 when it is not wearable. */
  static int wearOf(int vnum) {
    if (vnum >= 10 && vnum < 8000) return WEAR_WEAPON;
    if (vnum >= 11000 && vnum < 12000) return WEAR_BODY;
    return -1;
  }

  static boolean stackable(int vnum) { return vnum >= 27000 && vnum < 28000; }

  /** Every other account's friends-list entries: its characters, or its login when it has none. */
  private byte[] messenger(Account self) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(0); // sub-header: list
    synchronized (this) {
      for (Account account : accounts.values()) {
        if (account == self) continue;
        List<String> names = new ArrayList<>();
        for (Player player : account.slots) if (player != null) names.add(player.name);
        if (names.isEmpty()) names.add(account.login);
        for (String name : names) {
          byte[] bytes = name.getBytes(TEXT);
          body.write(account.session != null ? 1 : 0);
          body.write(Math.min(bytes.length, 255));
          body.write(bytes, 0, Math.min(bytes.length, 255));
        }
      }
    }
    return sized(HEADER_GC_MESSENGER, body.toByteArray());
  }

  /** Sends each account in game its friends list again (someone came, left or got a character). */
  private void refreshFriends() {
    List<Session> inGame = new ArrayList<>();
    synchronized (this) {
      for (Account account : accounts.values()) {
        if (account.session != null && account.session.phase == PHASE_GAME) inGame.add(account.session);
      }
    }
    for (Session session : inGame) session.send(messenger(session.account));
  }

  // ---- one connection ----

  final class Session implements Runnable {
    final Socket socket;
    final boolean game;
    final Object writeLock = new Object();
    final Map<Integer, Mob> mobs = new LinkedHashMap<>();
    final List<Future<?>> futures = new ArrayList<>();
    volatile int phase = PHASE_HANDSHAKE;
    volatile Account account;
    volatile Thread thread;
    Player player;
    int vid, version = -1, target;
    boolean dead, ended;

    Session(Socket socket, boolean game) { this.socket = socket; this.game = game; }

    @Override public void run() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        ByteBuffer hello = record(HEADER_GC_HANDSHAKE);
        hello.putInt(1, random.nextInt()).putInt(5, (int) System.currentTimeMillis()).putInt(9, 0);
        send(hello.array());
        byte[] echo = read(in);
        if (echo == null || !Arrays.equals(echo, hello.array())) return;
        phase = game ? PHASE_LOGIN : PHASE_AUTH;
        send(phase(phase));
        for (byte[] packet; !ended && (packet = read(in)) != null; ) {
          synchronized (this) {
            if (game) onGame(packet); else onAuth(packet);
          }
        }
      } catch (IOException ignored) {
        // the client went away
      } finally {
        end();
      }
    }

    /** Reads one client record by Protocol.SIZE/TYPE (header 4: the 34-byte create record); null = unknown/bad. */
    byte[] read(DataInputStream in) throws IOException {
      int header = in.read();
      if (header < 0) return null;
      boolean create = header == HEADER_CG_CREATE_CHARACTER;
      int size = create ? TPacketCGCreateCharacter_size : SIZE[header], type = create ? 0 : TYPE[header];
      if (size == 0) return null;
      byte[] prefix = new byte[type == 1 ? 3 : type == 2 ? 5 : 1];
      prefix[0] = (byte) header;
      in.readFully(prefix, 1, prefix.length - 1);
      int total = type == 0 ? size : type == 1 ? wrap(prefix).getShort(1) & 0xffff : wrap(prefix).getInt(1);
      if (total < Math.max(size, prefix.length) || total > 1 << 20) return null;
      byte[] packet = Arrays.copyOf(prefix, total);
      in.readFully(packet, prefix.length, total - prefix.length);
      return packet;
    }

    void send(byte[] packet) {
      synchronized (writeLock) {
        try {
          OutputStream out = socket.getOutputStream();
          out.write(packet);
          out.flush();
        } catch (IOException exception) {
          kill();
        }
      }
    }

    void kill() {
      try { socket.close(); } catch (IOException ignored) { }
    }

    void end() {
      synchronized (this) {
        if (ended) return;
        ended = true;
        for (Future<?> future : futures) future.cancel(false);
      }
      kill();
      sessions.remove(this);
      boolean wasOnline = false;
      synchronized (StandInServer.this) {
        if (account != null && account.session == this) { account.session = null; wasOnline = true; }
      }
      if (wasOnline && !closed) refreshFriends();
    }

    /** Runs a task on the timer pool under this session's lock, once or every `period` ms, until the session ends. */
    void timer(long delay, long period, Runnable task) {
      if (closed) return;
      Runnable guarded = () -> {
        synchronized (this) {
          if (ended) return;
          try { task.run(); } catch (RuntimeException exception) { exception.printStackTrace(); }
        }
      };
      futures.removeIf(Future::isDone);
      try {
        futures.add(period > 0 ? timers.scheduleAtFixedRate(guarded, delay, period, TimeUnit.MILLISECONDS)
            : timers.schedule(guarded, delay, TimeUnit.MILLISECONDS));
      } catch (RejectedExecutionException closing) {
        // the server is closing
      }
    }

    // ---- auth port ----

    void onAuth(byte[] packet) {
      if ((packet[0] & 0xff) != HEADER_CG_LOGIN3) return;
      String login = text(packet, TPacketCGLogin3_name, ID_MAX_NUM + 1);
      String password = text(packet, TPacketCGLogin3_pwd, PASS_MAX_NUM + 1);
      String pin = text(packet, TPacketCGLogin3_pin, TPacketCGLogin3_size - TPacketCGLogin3_pin);
      String failure = null;
      int key = 0;
      synchronized (StandInServer.this) {
        Account account = accounts.get(login);
        if (account == null) failure = "NOID";
        else if (!account.password.equals(password)) failure = "WRONGPWD";
        else if (!account.pin.equals(pin)) failure = "WRONGPIN";
        else {
          while (key == 0) key = random.nextInt();
          account.loginKey = key;
        }
      }
      if (failure != null) { send(loginFailure(failure)); return; }
      ByteBuffer success = record(HEADER_GC_AUTH_SUCCESS);
      success.putInt(1, key).put(5, (byte) 1);
      send(success.array());
    }

    // ---- game port ----

    void onGame(byte[] packet) {
      int header = packet[0] & 0xff;
      ByteBuffer in = wrap(packet);
      if (header == HEADER_CG_CHECK_VERSION) {
        version = packet.length >= 7 ? in.getInt(3) : 0;
        if (version < MIN_VERSION) send(loginFailure("VERSION"));
      } else if (header == HEADER_CG_LOGIN2 && phase == PHASE_LOGIN) {
        login(text(packet, TPacketCGLogin2_name, ID_MAX_NUM + 1), in.getInt(TPacketCGLogin2_login_key));
      } else if (header == HEADER_CG_EMPIRE && account != null) {
        int empire = packet[1] & 0xff;
        synchronized (StandInServer.this) {
          if (account.empire == 0 && empire >= 1 && empire <= 3) account.empire = empire;
          empire = account.empire;
        }
        send(new byte[] {(byte) HEADER_GC_EMPIRE, (byte) empire});
      } else if (header == HEADER_CG_CREATE_CHARACTER && phase == PHASE_SELECT) {
        create(packet[TPacketCGCreateCharacter_index] & 0xff,
            text(packet, TPacketCGCreateCharacter_name, CHARACTER_NAME_MAX_LEN + 1),
            in.getShort(TPacketCGCreateCharacter_job) & 0xffff);
      } else if (header == HEADER_CG_CHARACTER_SELECT && phase == PHASE_SELECT) {
        select(packet[1] & 0xff);
      } else if (header == HEADER_CG_ENTERGAME && phase == PHASE_LOADING) {
        enterGame();
      } else if (phase != PHASE_GAME) {
        return; // PONG and anything out of phase
      } else if (header == HEADER_CG_MOVE) {
        if (!dead) {
          player.angle = (packet[TPacketGCCharacterMove_bRot] & 0xff) * 5;
          player.x = in.getInt(TPacketGCCharacterMove_lX);
          player.y = in.getInt(TPacketGCCharacterMove_lY);
        }
      } else if (header == HEADER_CG_TARGET) {
        Mob mob = mobs.get(in.getInt(1));
        target = mob == null ? 0 : mob.vid;
        send(target(target, mob == null ? 0 : mob.percent()));
      } else if (header == HEADER_CG_ATTACK) {
        attack(packet[1] & 0xff, in.getInt(TPacketCGAttack_dwVictimVID));
      } else if (header == HEADER_CG_USE_SKILL) {
        int skill = in.getInt(TPacketCGUseSkill_dwVnum), cost = skillCosts.getOrDefault(skill, 0);
        if (dead || !isSkill(skill) || player.sp < cost) return;
        player.sp -= cost;
        send(pointChange(vid, POINT_SP, -cost, player.sp));
      } else if (header == HEADER_CG_CHAT) {
        int type = packet[3] & 0xff;
        String text = text(packet, 4, packet.length - 4);
        if (text.isEmpty() || type != 0 && type != 3 && type != 4 && type != 6) return;
        byte[] line = withNul(player.name + " : " + text);
        ByteBuffer chat = record(HEADER_GC_CHAT, 9 + line.length);
        chat.putShort(1, (short) (9 + line.length)).put(3, (byte) type).putInt(4, vid).put(8, (byte) account.empire);
        chat.position(9);
        chat.put(line);
        send(chat.array());
      } else if (header == HEADER_CG_ITEM_USE) {
        useItem(packet[1] & 0xff, in.getShort(2) & 0xffff);
      } else if (header == HEADER_CG_HORSE) {
        if (dead) return;
        player.mount = player.mount == 0 ? HORSE_MOUNT : 0;
        send(update());
      } else if (header == HEADER_CG_REVIVE) {
        if (!dead) return;
        dead = false;
        int before = player.hp;
        player.hp = player.maxHp() / 2;
        send(pointChange(vid, POINT_HP, player.hp - before, player.hp));
        addSelf();
      } else if (header == HEADER_ITEMSHOP) {
        int kind = packet[5] & 0xff;
        if (kind == ITEMSHOP_OPEN) { send(balance()); send(catalogue()); }
        else if (kind == ITEMSHOP_BUY && packet.length >= SHOP_FRAME + 4) buy(in.getInt(SHOP_FRAME));
      }
    }

    void login(String login, int key) {
      if (version >= 0 && version < MIN_VERSION) { send(loginFailure("VERSION")); return; }
      Session previous;
      synchronized (StandInServer.this) {
        Account found = accounts.get(login);
        if (found == null || found.loginKey == 0 || found.loginKey != key) { send(loginFailure("NOID")); return; }
        previous = found.session;
        found.session = this; // a newer connection of the same account takes over
        account = found;
      }
      if (previous != null && previous != this) previous.kill();
      send(new byte[] {(byte) HEADER_GC_EMPIRE, (byte) account.empire});
      boolean ten = account.capacity == PLAYER_PER_ACCOUNT4;
      ByteBuffer success = record(ten ? HEADER_GC_LOGIN_SUCCESS4 : HEADER_GC_LOGIN_SUCCESS3);
      synchronized (StandInServer.this) {
        for (int slot = 0; slot < account.capacity; slot++) {
          if (account.slots[slot] != null) {
            simplePlayer(success, 1 + slot * TSimplePlayerInformation_size, account.slots[slot], gamePort());
          }
        }
      }
      send(success.array());
      phase = PHASE_SELECT;
      send(phase(phase));
      timer(5000, 5000, () -> send(new byte[] {(byte) HEADER_GC_PING})); // keeps the idle select phase alive too
      refreshFriends();
    }

    void create(int slot, String name, int race) {
      int clazz = -1, gender = -1;
      for (int c = 0; c < CharacterCreation.RACES.length; c++) {
        for (int g = 0; g < 2; g++) if (CharacterCreation.RACES[c][g] == race) { clazz = c; gender = g; }
      }
      int reason = 0;
      Player player = new Player();
      synchronized (StandInServer.this) {
        if (CharacterCreation.validate(name, clazz, gender) != null) reason = 2;
        else if (slot >= account.capacity || account.slots[slot] != null) reason = 3;
        else {
          for (Account other : accounts.values()) {
            for (Player existing : other.slots) if (existing != null && existing.name.equalsIgnoreCase(name)) reason = 1;
          }
        }
        if (reason == 0) {
          player.id = ids.getAndIncrement();
          player.name = name;
          player.race = race;
          player.hp = player.maxHp();
          player.sp = player.maxSp();
          player.items.put(0, new int[] {POTION_HP, 5});
          player.items.put(1, new int[] {POTION_SP, 3});
          player.items.put(2, new int[] {10, 1});
          player.items.put(3, new int[] {11200, 1});
          account.slots[slot] = player;
        }
      }
      if (reason != 0) { send(new byte[] {(byte) HEADER_GC_CREATE_FAILURE, (byte) reason}); return; }
      ByteBuffer success = record(HEADER_GC_CREATE_SUCCESS);
      success.put(TPacketGCPlayerCreateSuccess_bAccountCharacterSlot, (byte) slot);
      simplePlayer(success, TPacketGCPlayerCreateSuccess_kSimplePlayerInfomation, player, gamePort());
      send(success.array());
      refreshFriends();
    }

    void select(int slot) {
      synchronized (StandInServer.this) {
        player = slot < account.capacity ? account.slots[slot] : null;
      }
      if (player == null) return;
      vid = vids.getAndIncrement();
      if (player.hp <= 0) player.hp = player.maxHp() / 2;
      dead = false;
      phase = PHASE_LOADING;
      send(phase(phase));
      int header = mainCharacter, x = header == HEADER_GC_MAIN_CHARACTER3_BGM ? TPacketGCMainCharacter3_BGM_lX
          : header == HEADER_GC_MAIN_CHARACTER4_BGM_VOL ? TPacketGCMainCharacter4_BGM_VOL_lX : TPacketGCMainCharacter_lX;
      ByteBuffer main = record(header);
      main.putInt(TPacketGCMainCharacter_dwVID, vid).putShort(5, (short) player.race);
      text(main, TPacketGCMainCharacter_szName, CHARACTER_NAME_MAX_LEN + 1, player.name);
      main.putInt(x, player.x).putInt(x + 4, player.y);
      send(main.array());
      ByteBuffer points = record(HEADER_GC_POINTS);
      int[][] values = {{POINT_LEVEL, player.level}, {POINT_EXP, player.exp}, {POINT_NEXT_EXP, player.nextExp()},
          {POINT_HP, player.hp}, {POINT_MAX_HP, player.maxHp()}, {POINT_SP, player.sp}, {POINT_MAX_SP, player.maxSp()},
          {POINT_ATT_SPEED, 100}, {POINT_MOV_SPEED, 100}, {POINT_CASTING_SPEED, 100}};
      for (int[] value : values) points.putInt(TPacketGCPoints_points + 4 * value[0], value[1]);
      send(points.array());
      ByteBuffer skills = record(HEADER_GC_SKILL_LEVEL_NEW);
      for (int skill : SKILLS) {
        int offset = TPacketGCSkillLevelNew_skills + skill * TPlayerSkill_size;
        skills.put(offset + TPlayerSkill_bMasterType, (byte) 0).put(offset + TPlayerSkill_bLevel, (byte) 1);
      }
      send(skills.array());
      for (Map.Entry<Integer, int[]> item : player.items.entrySet()) send(itemSet(item.getKey(), item.getValue()));
    }

    void enterGame() {
      phase = PHASE_GAME;
      send(phase(phase));
      ByteBuffer guild = ByteBuffer.allocate(1 + 4 + GUILD_NAME_MAX_LEN + 1).order(ByteOrder.LITTLE_ENDIAN);
      guild.put(0, (byte) GUILD_SUBHEADER_GC_GUILD_NAME).putInt(1, GUILD_ID);
      text(guild, 5, GUILD_NAME_MAX_LEN + 1, GUILD_NAME);
      send(sized(HEADER_GC_GUILD, guild.array()));
      addSelf();
      for (int spawn = 0; spawn < MOB_SPAWNS.length; spawn++) spawn(spawn);
      send(sized(HEADER_GC_NOTICE, withNul("Witaj w świecie BridaTor, " + player.name + "!")));
      send(messenger(account));
      timer(1200, 1200, this::mobsHit);
    }

    void addSelf() {
      int[] parts = player.parts();
      ByteBuffer add = record(HEADER_GC_CHARACTER_ADD2);
      add.putInt(TPacketGCCharacterAdd2_dwVID, vid);
      text(add, TPacketGCCharacterAdd2_name, CHARACTER_NAME_MAX_LEN + 1, player.name);
      add.putFloat(TPacketGCCharacterAdd2_angle, player.angle);
      add.putInt(TPacketGCCharacterAdd2_x, player.x).putInt(TPacketGCCharacterAdd2_y, player.y);
      add.put(TPacketGCCharacterAdd2_bType, (byte) 6).putShort(TPacketGCCharacterAdd2_wRaceNum, (short) player.race);
      add.put(49, (byte) 100).put(50, (byte) 100);
      for (int i = 0; i < PART_MAX_NUM; i++) add.putShort(TPacketGCCharacterAdd2_awPart + 2 * i, (short) parts[i]);
      add.put(TPacketGCCharacterAdd2_bEmpire, (byte) account.empire).putInt(TPacketGCCharacterAdd2_dwGuild, GUILD_ID);
      add.putInt(TPacketGCCharacterAdd2_dwMountVnum, player.mount);
      send(add.array());
      send(additionalInfo(vid, player.name, parts, account.empire, GUILD_ID, player.level, player.mount));
    }

    byte[] update() {
      int[] parts = player.parts();
      ByteBuffer update = record(HEADER_GC_CHARACTER_UPDATE);
      update.putInt(TPacketGCCharacterUpdate_dwVID, vid);
      for (int i = 0; i < PART_MAX_NUM; i++) update.putShort(TPacketGCCharacterUpdate_awPart + 2 * i, (short) parts[i]);
      update.put(TPacketGCCharacterUpdate_bLevel, (byte) player.level).putInt(TPacketGCCharacterUpdate_dwGuildID, GUILD_ID);
      update.putInt(TPacketGCCharacterUpdate_dwMountVnum, player.mount);
      return update.array();
    }

    void spawn(int spawn) {
      int[] place = MOB_SPAWNS[spawn], kind = mobKind(place[0]);
      Mob mob = new Mob();
      mob.vid = vids.getAndIncrement();
      mob.spawn = spawn;
      mob.race = kind[0]; mob.level = kind[1]; mob.hp = mob.maxHp = kind[2]; mob.damage = kind[3]; mob.exp = kind[4];
      mob.x = SPAWN_X + place[1];
      mob.y = SPAWN_Y + place[2];
      mobs.put(mob.vid, mob);
      ByteBuffer add = record(HEADER_GC_CHARACTER_ADD);
      add.putInt(TPacketGCCharacterAdd_dwVID, mob.vid).putFloat(5, 0f);
      add.putInt(TPacketGCCharacterAdd_x, mob.x).putInt(TPacketGCCharacterAdd_y, mob.y).putInt(17, 0);
      add.put(TPacketGCCharacterAdd_bType, (byte) (mob.race == 8001 ? 2 : 0));
      add.putShort(TPacketGCCharacterAdd_wRaceNum, (short) mob.race).put(24, (byte) 100).put(25, (byte) 100);
      send(add.array());
      send(additionalInfo(mob.vid, "", new int[PART_MAX_NUM], 0, 0, mob.level, 0));
    }

    void attack(int type, int victim) {
      Mob mob = mobs.get(victim);
      if (dead || mob == null || mob.dead || type != 0 && !isSkill(type)) return;
      int amount = Math.max(10, Math.min(30, 15 + 5 * player.level + random.nextInt(5) - 2)) * (type != 0 ? 2 : 1);
      mob.hp = Math.max(0, mob.hp - amount);
      mob.angry = true;
      send(damage(mob.vid, amount));
      if (target == mob.vid) send(target(mob.vid, mob.percent()));
      if (mob.hp > 0) return;
      mob.dead = true;
      send(vidRecord(HEADER_GC_DEAD, mob.vid));
      gainExp(mob.exp);
      timer(3000, 0, () -> {
        mobs.remove(mob.vid);
        if (target == mob.vid) target = 0;
        send(vidRecord(HEADER_GC_CHARACTER_DEL, mob.vid));
      });
      timer(10000, 0, () -> spawn(mob.spawn));
    }

    void gainExp(int amount) {
      int levelBefore = player.level;
      player.exp += amount;
      while (player.exp >= player.nextExp()) {
        player.exp -= player.nextExp();
        player.level++;
      }
      if (player.level > levelBefore) {
        player.hp = player.maxHp();
        player.sp = player.maxSp();
        send(pointChange(vid, POINT_LEVEL, player.level - levelBefore, player.level));
        send(pointChange(vid, POINT_NEXT_EXP, 0, player.nextExp()));
        send(pointChange(vid, POINT_MAX_HP, 0, player.maxHp()));
        send(pointChange(vid, POINT_HP, 0, player.hp));
        send(pointChange(vid, POINT_MAX_SP, 0, player.maxSp()));
        send(pointChange(vid, POINT_SP, 0, player.sp));
        send(update());
      }
      send(pointChange(vid, POINT_EXP, amount, player.exp));
    }

    /** Every angry living mob within 2000 units hits the living player once per tick. */
    void mobsHit() {
      for (Mob mob : mobs.values()) {
        if (dead) return;
        if (mob.dead || !mob.angry || mob.damage <= 0 || Math.hypot(mob.x - player.x, mob.y - player.y) > 2000) continue;
        player.hp = Math.max(0, player.hp - mob.damage);
        ByteBuffer blow = record(HEADER_GC_CHARACTER_MOVE);
        blow.put(TPacketGCCharacterMove_bFunc, (byte) FUNC_ATTACK).put(TPacketGCCharacterMove_bRot,
            (byte) (Math.floorMod((int) Math.toDegrees(Math.atan2(player.x - mob.x, player.y - mob.y)), 360) / 5));
        blow.putInt(TPacketGCCharacterMove_dwVID, mob.vid).putInt(TPacketGCCharacterMove_lX, mob.x).putInt(TPacketGCCharacterMove_lY, mob.y);
        send(blow.array());
        send(damage(vid, mob.damage));
        send(pointChange(vid, POINT_HP, -mob.damage, player.hp));
        if (player.hp == 0) {
          dead = true;
          for (Mob other : mobs.values()) other.angry = false;
          send(vidRecord(HEADER_GC_DEAD, vid));
        }
      }
    }

    void useItem(int window, int cell) {
      if (window == 2 && cell < WEAR_MAX_NUM) cell += BAG_SLOT_COUNT; // equipment addressed by wear position
      else if (window != 1) return;
      int[] item = player.items.get(cell);
      if (dead || item == null) return;
      if (cell >= BAG_SLOT_COUNT) {
        int free = freeCell();
        if (free < 0) return;
        player.items.remove(cell);
        player.items.put(free, item);
        send(itemSet(cell, null));
        send(itemSet(free, item));
        send(update());
      } else if (item[0] == POTION_HP || item[0] == POTION_SP) {
        boolean hp = item[0] == POTION_HP;
        int before = hp ? player.hp : player.sp;
        int after = Math.min(hp ? player.maxHp() : player.maxSp(), before + (hp ? 100 : 80));
        if (hp) player.hp = after; else player.sp = after;
        if (--item[1] <= 0) player.items.remove(cell);
        ByteBuffer count = record(HEADER_GC_ITEM_UPDATE);
        count.put(TPacketGCItemUpdate_Cell + TItemPos_window_type, (byte) 1).putShort(TPacketGCItemUpdate_Cell + TItemPos_cell, (short) cell);
        send(item[1] > 0 ? count.putInt(TPacketGCItemUpdate_count, item[1]).array() : itemSet(cell, null));
        send(pointChange(vid, hp ? POINT_HP : POINT_SP, after - before, after));
      } else if (wearOf(item[0]) >= 0) {
        int worn = BAG_SLOT_COUNT + wearOf(item[0]);
        int[] previous = player.items.put(worn, item);
        if (previous != null) player.items.put(cell, previous); else player.items.remove(cell);
        send(itemSet(cell, previous));
        send(itemSet(worn, item));
        send(update());
      }
    }

    int freeCell() {
      for (int cell = 0; cell < BAG_SLOT_COUNT; cell++) if (!player.items.containsKey(cell)) return cell;
      return -1;
    }

    byte[] balance() {
      ByteBuffer payload = wrap(new byte[8]);
      synchronized (StandInServer.this) { payload.putInt(0, (int) account.coins).putInt(4, (int) account.marks); }
      return shopFrame(0, payload.array());
    }

    byte[] catalogue() {
      ByteBuffer payload = wrap(new byte[2 + 62 * offers.size()]);
      payload.putShort((short) offers.size());
      for (Offer offer : offers) {
        payload.putInt(offer.index).putInt(offer.vnum).putInt((int) offer.count).putInt((int) offer.price);
        payload.put((byte) offer.currency).put((byte) offer.minLevel).put(new byte[12]);
        payload.putInt((int) offer.promotion).putInt((int) offer.promoStart).putInt((int) offer.promoEnd);
        payload.putInt((int) progress(offer)).putInt(0);
        payload.putInt((int) offer.limit).putInt((int) offer.start).putInt((int) offer.end);
      }
      return shopFrame(1, payload.array());
    }

    long progress(Offer offer) {
      synchronized (StandInServer.this) { return account.progress.getOrDefault(offer.index, 0L); }
    }

    void buy(int index) {
      long now = System.currentTimeMillis() / 1000;
      Offer offer = null;
      for (Offer candidate : offers) if (candidate.index == index) offer = candidate;
      int cell = -1;
      synchronized (StandInServer.this) {
        long price = offer == null ? 0 : offer.price(now);
        boolean payable = offer != null && (offer.currency == COINS ? account.coins : account.marks) >= price;
        if (payable && offer.available(now) && player.level >= offer.minLevel
            && (offer.limit == 0 || account.progress.getOrDefault(index, 0L) < offer.limit)) {
          cell = place(offer.vnum, (int) offer.count);
          if (cell >= 0) {
            if (offer.currency == COINS) account.coins -= price; else account.marks -= price;
            account.progress.merge(index, 1L, Long::sum);
          }
        }
      }
      if (cell < 0) { send(balance()); return; }
      int[] bought = player.items.get(cell);
      ByteBuffer set = record(HEADER_GC_ITEM_SET2);
      set.put(TPacketGCItemSet2_Cell + TItemPos_window_type, (byte) 1).putShort(TPacketGCItemSet2_Cell + TItemPos_cell, (short) cell);
      send(set.putInt(TPacketGCItemSet2_vnum, bought[0]).putInt(TPacketGCItemSet2_count, bought[1]).array());
      send(balance());
      ByteBuffer update = wrap(new byte[20]);
      update.putInt(index).putInt((int) progress(offer)).putInt((int) offer.limit).putInt((int) offer.start).putInt((int) offer.end);
      send(shopFrame(4, update.array()));
    }

    /** Puts count x vnum onto a stack of the same vnum or into the first free bag cell; -1 = no room. */
    int place(int vnum, int count) {
      if (stackable(vnum)) {
        for (Map.Entry<Integer, int[]> entry : player.items.headMap(BAG_SLOT_COUNT).entrySet()) {
          int[] item = entry.getValue();
          if (item[0] == vnum && item[1] + count <= STACK_MAX) { item[1] += count; return entry.getKey(); }
        }
      }
      int free = freeCell();
      if (free >= 0) player.items.put(free, new int[] {vnum, count});
      return free;
    }
  }
}
