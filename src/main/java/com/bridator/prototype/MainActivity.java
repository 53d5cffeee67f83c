/*
 * Runs the client's whole screen flow in one activity. It builds the login form in code, checks
 * the credentials and opens a GameConnection on a worker thread. It then moves between the
 * character list, the character creator and the 3D world as the connection's listener reports.
 * Every listener callback is posted to the UI thread and runs only while its session number still
 * equals `generation`. start, disconnect and onDestroy all advance that counter, so events from a
 * closed connection never reach newer screens. Network calls run on `workers`, movement goes
 * through a one-slot writer, and a held attack repeats on the main-thread handler every 120 ms.
 */
package com.bridator.prototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Ekran logowania, wyboru i tworzenia postaci oraz widok świata gry. */
public final class MainActivity extends Activity {
    private static final int INK = Color.rgb(237, 236, 229);
    private static final int GOLD = Color.rgb(215, 183, 121);

    private EditText login;
    private EditText password;
    private EditText pin;
    private TextView message;
    /**
     * Scrollable column inside the right-hand panel. field, button and chooser append to it, so
     * layout must run before them. Each layout call replaces it along with `message`.
     */
    private LinearLayout content;
    /**
     * Root of the current account screen. The creator preview is inserted into it and removed from
     * it, and its width and height decide landscape versus portrait.
     */
    private FrameLayout accountRoot;
    private LinearLayout accountBranding;
    private CharacterPreview creatorPreview;
    private Button createButton;
    private Button creatorBack;
    private ChatPanel chatPanel;
    private AlertDialog friendDialog;
    private LinearLayout friendRows;
    /**
     * Last friend map delivered by the server: name to online flag. renderFriends iterates it in
     * map order.
     */
    private Map<String, Boolean> friendState = new LinkedHashMap<>();
    /**
     * True while the creator is shown. It hides the branding column during layout and makes Back
     * return to the character list instead of logging out.
     */
    private boolean creatorOpen;
    /**
     * True while a create request is waiting for the server. It blocks reopening, resubmitting and
     * leaving the creator.
     */
    private boolean creatorBusy;
    /**
     * Session counter. start captures `++generation` for its listener, and callbacks carrying an
     * older number are dropped.
     */
    private int generation;

    private GameConnection connection;
    private World3D world;
    private ItemCatalog catalog;
    private SkillCatalog skillCatalog;
    private JSONObject mobCatalog = new JSONObject();
    private MotionCatalog motionCatalog;
    private GameHud hud;
    private GameConnection.CombatState combatState;
    /**
     * Snapshot of the actors last passed to showWorld, after the mob-catalog renaming. Both target
     * pickers scan it on the UI thread.
     */
    private final ArrayList<GameConnection.Actor> visibleActors = new ArrayList<>();
    private ItemShopState shopState = new ItemShopState();
    private ItemShopPanel itemShop;
    private InventoryPanel inventory;
    private List<GameConnection.InventoryItem> inventoryItems = new ArrayList<>();
    /**
     * Set once a character slot is tapped, so a later characters() callback cannot redraw the list
     * over the loading label. showLogin clears it.
     */
    private boolean selecting;
    /**
     * Chat history shown in the HUD and chat panel. appendChat caps it at the newest 100 lines.
     */
    private final ArrayList<String> chatLines = new ArrayList<>();
    private List<GameConnection.CharacterSlot> lastCharacters = new ArrayList<>();
    /** 0 = ręczny, 1 = automatyczny, 2 = w miejscu. */
    private int attackMode;
    private boolean attackHeld;
    /**
     * Bound to the main looper, so attackTick runs on the UI thread and can read the activity's
     * fields directly.
     */
    private final Handler combatHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool, so a blocking network call never holds up another one or the UI thread.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * One thread with a queue of one and DiscardOldestPolicy. While a move is being sent, each new
     * move replaces the one waiting, so at most one stale update is pending. For example, moves A,
     * B and C arriving while A is being written send A and then C only.
     */
    private final ThreadPoolExecutor movementWriter = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Attack loop that repeats every 120 ms while attackHeld is true. In auto mode (1) it first
     * picks a new target when there is none or the current one is dead, then sends the attack on a
     * worker. It stops itself when attackHeld drops or the connection or world is gone.
     */
    private final Runnable attackTick = new Runnable() {
        @Override public void run() {
            if (!attackHeld || connection == null || world == null) return;
            // Captures the connection so the worker call uses the instance current at this tick,
            // even if the field is replaced before the call runs.
            GameConnection boundConnection = connection;
            if (attackMode == 1 && (boundConnection.targetActor() == null || boundConnection.targetActor().dead)) {
                selectNextQuietly();
            }
            workers.execute(boundConnection::attack);
            // Reposts itself. Only the early return or removeCallbacks in setAttackHeld, showLogin
            // and onDestroy ends the loop.
            combatHandler.postDelayed(this, 120);
        }
    };

    /**
     * Loads the catalogs, each in its own try so one failure leaves only that field null, or for
     * mobs the empty object, and the rest still load. Later code checks for those nulls:
     * openInventory checks the item catalog, castSkill the skill catalog and start the motion
     * catalog.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(12, 20, 22));
        getWindow().setNavigationBarColor(Color.rgb(12, 20, 22));
        try {
            catalog = new ItemCatalog(this);
        } catch (Exception exception) {
            Log.e("RabbitInventory", "Catalog load failed", exception);
        }
        try {
            motionCatalog = new MotionCatalog(this);
        } catch (Exception exception) {
            Log.e("RabbitMotion", "Motion catalogue failed", exception);
        }
        try {
            skillCatalog = new SkillCatalog(this);
        } catch (Exception exception) {
            Log.e("RabbitSkills", "Skill catalog failed", exception);
        }
        // Reads the whole mob asset in 4096-byte chunks until read reports no more data, then
        // parses it as UTF-8 JSON. Keys are race numbers as strings, looked up by showWorld and
        // updateTargetLabel. On failure the empty object stays, so every lookup returns null.
        try (InputStream stream = getAssets().open("mobs.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) > 0) bytes.write(chunk, 0, read);
            mobCatalog = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception exception) {
            Log.e("RabbitMobs", "Mob catalog failed", exception);
        }
        showLogin();
    }

    /**
     * Converts density-independent units to pixels and rounds. At density 2.75, dp(12) = 33.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the account screen and makes it the content view. Layers are added in order:
     * background art, a left-to-right shade, the branding column on the left, a rounded panel on
     * the right holding a title, the scrolling `content` and the `message` line, then the footer.
     * All earlier views and the creator preview are dropped with the old root.
     */
    private void layout(String mode) {
        FrameLayout root = new FrameLayout(this);
        accountRoot = root;
        root.setBackgroundColor(0xFF090F13);

        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A missing or undecodable image leaves the view empty. Login still works.
        try (InputStream stream = getAssets().open("ui/login-background.png")) {
            background.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException ignored) {
            // Missing art should not break authentication.
        }
        root.addView(background, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x77101419, 0x99101419, 0xDD0C141A}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout branding = new LinearLayout(this);
        accountBranding = branding;
        branding.setOrientation(LinearLayout.VERTICAL);
        branding.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("BridaTor");
        try (InputStream stream = getAssets().open("ui/logo.png")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException ignored) { }
        branding.addView(logo, new LinearLayout.LayoutParams(-1, dp(120)));
        TextView brandName = label("T E S T Y   Z A M K N I Ę T E", 12, 0xFFCBB789);
        brandName.setGravity(Gravity.CENTER);
        brandName.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        branding.addView(brandName);
        TextView promise = label("Ten sam świat. Twoja postać.", 14, 0xFFE7E1D4);
        promise.setGravity(Gravity.CENTER);
        promise.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        branding.addView(promise);
        // Starting size only. The layout listener below resizes and repositions it.
        FrameLayout.LayoutParams brandingParams = new FrameLayout.LayoutParams(dp(360), -2, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        root.addView(branding, brandingParams);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(16), dp(22), dp(12));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xED10191E);
        panelBackground.setCornerRadius(dp(15));
        panelBackground.setStroke(dp(1), 0xFF796441);
        panel.setBackground(panelBackground);
        panel.setElevation(dp(10));
        TextView label = label("BridaTor · CH1", 12, GOLD);
        panel.addView(label);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area take whatever height is left between the
        // title and the message line.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        message = label("", 12, 0xFFDBB786);
        panel.addView(message);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(380), -1, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        root.addView(panel, panelParams);

        TextView footer = label("© 2026 BridaTor", 10, 0xFFC9C0AB);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
        footerParams.leftMargin = dp(20);
        footerParams.bottomMargin = dp(8);
        root.addView(footer, footerParams);

        // Recomputes on every layout. Landscape (width > height) puts the panel on the right at
        // min(400dp, 44% of width). Portrait centres it at full width minus margins and hides the
        // branding, which is also hidden while the creator is open. Example at 2400×1080 px and
        // density 2.75: margin = max(33, 80) = 80, panel = min(1100, 1056) × 920, branding width =
        // min(1073, 960) = 960.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            int margin = Math.max(dp(12), width / 30);
            boolean wide = width > height;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
            int panelWidth = wide ? Math.min(dp(400), (int) (width * 0.44f)) : width - margin * 2;
            int panelHeight = height - margin * 2;
            // Params are applied only when they differ, because setLayoutParams requests another
            // layout. Applying them unconditionally would re-enter this listener endlessly.
            if (params.width != panelWidth || params.height != panelHeight) {
                params.width = panelWidth;
                params.height = panelHeight;
                params.rightMargin = wide ? margin : 0;
                params.gravity = wide ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.CENTER;
                panel.setLayoutParams(params);
            }
            branding.setVisibility(wide && !creatorOpen ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams brandParams = (FrameLayout.LayoutParams) branding.getLayoutParams();
            int brandWidth = Math.min(dp(390), (int) (width * 0.40f));
            if (brandParams.width != brandWidth || brandParams.leftMargin != margin) {
                brandParams.width = brandWidth;
                brandParams.leftMargin = margin;
                branding.setLayoutParams(brandParams);
            }
            // Keeps the creator preview sized with the same margin rule whenever the root changes
            // size.
            resizeCreator();
        });
        setContentView(root);
    }

    /**
     * Text size is in scaled pixels, the TextView default unit. Every label gets 5dp of vertical
     * padding.
     */
    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    /**
     * Creates an input and appends it to `content`. A numeric secret field becomes a number
     * password and a text secret a text password. Non-secret fields use the visible-password
     * variation, so their text stays shown. Autofill is excluded for the field and its
     * descendants.
     */
    private EditText field(String hint, boolean secret, boolean numeric) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setTextColor(INK);
        edit.setHintTextColor(0xFF92A09E);
        edit.setTextSize(16);
        edit.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable fieldBackground = new GradientDrawable();
        fieldBackground.setColor(0xFF17272B);
        fieldBackground.setCornerRadius(dp(10));
        fieldBackground.setStroke(dp(1), 0xFF38504E);
        edit.setBackground(fieldBackground);
        edit.setInputType((numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT)
                | (secret ? (numeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        // Set after the input type, since password input types switch the field to a monospace
        // face and this restores the default one.
        edit.setTypeface(Typeface.DEFAULT);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        content.addView(edit, params);
        return edit;
    }

    /**
     * Appends a full-width gold button to `content` whose click runs the given action.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setTextColor(0xFF111C1E);
        button.setMinHeight(dp(52));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(GOLD);
        buttonBackground.setCornerRadius(dp(10));
        button.setBackground(buttonBackground);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        content.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Returns to a fresh login screen from any state. It dismisses the panels, drops the world,
     * HUD and combat state, and stops the attack loop. closeCreator runs before layout because it
     * must remove the preview from the old root. The world is paused before its reference is
     * dropped.
     */
    private void showLogin() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        if (itemShop != null) { itemShop.dismiss(); itemShop = null; }
        if (inventory != null) { inventory.dismiss(); inventory = null; }
        inventoryItems = new ArrayList<>();
        closeCreator();
        if (world != null) world.onPause();
        world = null;
        hud = null;
        combatState = null;
        attackHeld = false;
        combatHandler.removeCallbacks(attackTick);
        selecting = false;
        layout("ANDROID • PROTOTYP 3D");
        content.addView(label("Logowanie", 25, INK));
        login = field("Login", false, false);
        password = field("Hasło", true, false);
        pin = field("PIN — 4 cyfry", true, true);
        // Prefills the last saved login. start stores or removes it according to the remember
        // flag.
        login.setText(getPreferences(MODE_PRIVATE).getString("login", ""));
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        CheckBox remember = new CheckBox(this);
        remember.setText("Zapamiętaj login");
        remember.setTextColor(0xFFC5C7BA);
        remember.setTextSize(12);
        // The remember flag defaults to on and is saved immediately on every toggle.
        remember.setChecked(getPreferences(MODE_PRIVATE).getBoolean("rememberLogin", true));
        remember.setOnCheckedChangeListener((control, checked) ->
                getPreferences(MODE_PRIVATE).edit().putBoolean("rememberLogin", checked).apply());
        content.addView(remember, new LinearLayout.LayoutParams(-1, dp(32)));
        button("Zaloguj się", this::start);
        content.addView(label("Logowanie kontem z serwera PC. Hasło i PIN nie są zapisywane na urządzeniu.", 11, 0xFFA3B6B1));
    }

    /**
     * Validates input: login 2–30 characters after trimming, password 1–16 characters, PIN exactly
     * four digits. Password and PIN are kept as char arrays and zero-filled both when rejected
     * here and once the connection attempt ends. Otherwise the old connection is closed, a new
     * session number taken and a new connection started.
     */
    private void start() {
        String loginText = login.getText().toString().trim();
        char[] passwordText = password.getText().toString().toCharArray();
        char[] pinText = pin.getText().toString().toCharArray();
        if (loginText.length() < 2 || loginText.length() > Protocol.ID_MAX_NUM || passwordText.length == 0 || passwordText.length > Protocol.PASS_MAX_NUM
                || !new String(pinText).matches("[0-9]{4}")) {
            message.setText("Sprawdź login (2–30 znaków), hasło (do 16 znaków) i PIN (4 cyfry).");
            Arrays.fill(passwordText, '\0');
            Arrays.fill(pinText, '\0');
            return;
        }
        if (connection != null) connection.close();
        // Advancing the counter before creating the listener makes every callback of the previous
        // listener fail its session check.
        int session = ++generation;
        if (getPreferences(MODE_PRIVATE).getBoolean("rememberLogin", true))
            getPreferences(MODE_PRIVATE).edit().putString("login", loginText).apply();
        else getPreferences(MODE_PRIVATE).edit().remove("login").apply();
        // A random UUID is generated on first login and kept in preferences, so every later login
        // sends the same client name.
        String deviceName = getPreferences(MODE_PRIVATE).getString("device", null);
        if (deviceName == null) {
            deviceName = UUID.randomUUID().toString();
            getPreferences(MODE_PRIVATE).edit().putString("device", deviceName).apply();
        }
        // Listener for this session. Every callback hands its work to ui(); world additionally
        // copies the actors on the caller's thread first.
        // The launching Intent's "server" extra replaces the default address.
        String server = getIntent().getStringExtra("server");
        connection = new GameConnection(server == null ? "203.0.113.10" : server, 17105, 28000, 1010016,
                "RabbitMobile-" + deviceName, new GameConnection.Listener() {
            private boolean testerSeen;
            // Posts to the main thread and runs the action only if this listener's session is
            // still the current one.
            private void ui(Runnable action) {
                runOnUiThread(() -> { if (session == generation) action.run(); });
            }
            @Override public void status(String text) { ui(() -> message.setText(text)); }
            // Inside the world it first disconnects, which rebuilds the login screen. The failure
            // text, toast and retry button then land on that new screen.
            @Override public void failure(String failure) {
                ui(() -> {
                    if (world != null) disconnect();
                    message.setText(failure);
                    Toast.makeText(MainActivity.this, failure, Toast.LENGTH_LONG).show();
                    showRetry();
                });
            }
            // Logs mount changes against the previous state, stores the new state and refreshes
            // the HUD and target label. Death releases a held attack.
            @Override public void combat(GameConnection.CombatState state) {
                ui(() -> {
                    if (combatState == null || combatState.mount != state.mount)
                        Log.i("RabbitHorse", "SERVER_MOUNT mount=" + state.mount);
                    combatState = state;
                    if (hud != null) { hud.update(state); updateTargetLabel(); }
                    if (state.dead) setAttackHeld(false);
                });
            }
            @Override public void friends(Map<String, Boolean> state) {
                ui(() -> { friendState = state; renderFriends(); });
            }
            @Override public void damage(int victim, int amount) {
                Log.i("RabbitCombat", "DAMAGE victim=" + victim + " amount=" + amount);
                ui(() -> { if (world != null) world.damage(victim, amount); });
            }
            @Override public void chat(int type, int vid, String text) {
                ui(() -> appendChat(type, text));
            }
            @Override public void itemshop(ItemShopState state) {
                // The panel is refreshed only while open. Player level counts as 0 until a combat
                // state has arrived.
                ui(() -> { shopState = state; if (itemShop != null) itemShop.update(state, combatState == null ? 0 : combatState.level); });
            }
            @Override public void notice(String text) { ui(() -> Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show()); }
            @Override public void inventory(List<GameConnection.InventoryItem> items) {
                // Stored even when no panel is open, so showWorld and openInventory can replay the
                // latest list.
                ui(() -> { inventoryItems = items; if (inventory != null) inventory.update(items); if (hud != null) hud.inventory(items); });
            }
            @Override public void characters(List<GameConnection.CharacterSlot> list) {
                ui(() -> showCharacters(list));
            }
            @Override public void creationFailed(String error) {
                ui(() -> { setCreatorBusy(false); message.setText(error); });
            }
            // Runs on the caller's thread. The first actor named "tester", in any case, is logged
            // once per listener. Every actor is copied field by field before posting, so
            // showWorld's name and level overwrites touch only these copies and never the objects
            // passed in.
            @Override public void world(int ownVid, int x, int y, Collection<GameConnection.Actor> actorValues) {
                ArrayList<GameConnection.Actor> actors = new ArrayList<>();
                for (GameConnection.Actor actor : actorValues) {
                    if (!testerSeen && actor.name.equalsIgnoreCase("tester")) {
                        testerSeen = true;
                        Log.i("RabbitPC", "TESTER_VISIBLE race=" + actor.race
                                + " body=" + actor.body + " hair=" + actor.hair
                                + " weapon=" + actor.weapon + " x=" + actor.x + " y=" + actor.y);
                    }
                }
                for (GameConnection.Actor value : actorValues) {
                    GameConnection.Actor copy = new GameConnection.Actor();
                    copy.id = value.id;
                    copy.x = value.x;
                    copy.y = value.y;
                    copy.name = value.name;
                    copy.type = value.type;
                    copy.race = value.race;
                    copy.angle = value.angle;
                    copy.moving = value.moving;
                    copy.body = value.body;
                    copy.hair = value.hair;
                    copy.weapon = value.weapon;
                    copy.mount = value.mount;
                    copy.movementSpeed = value.movementSpeed;
                    copy.level = value.level;
                    copy.alignment = value.alignment;
                    copy.action = value.action;
                    copy.actionArg = value.actionArg;
                    copy.attackSpeed = value.attackSpeed;
                    copy.castSpeed = value.castSpeed;
                    copy.actionAt = value.actionAt;
                    copy.dead = value.dead;
                    copy.guildId = value.guildId;
                    copy.guildName = value.guildName;
                    copy.empire = value.empire;
                    copy.pkMode = value.pkMode;
                    actors.add(copy);
                }
                ui(() -> showWorld(ownVid, x, y, actors));
            }
        });
        // Gives the connection the combo lookup only when the motion catalog loaded.
        if (motionCatalog != null) connection.setComboMotion(motionCatalog::combo);
        GameConnection boundConnection = connection;
        // The inputs are cleared at once because the arrays already hold copies, and the screen
        // switches to a cancellable waiting state.
        password.setText("");
        pin.setText("");
        content.removeAllViews();
        content.addView(label("Trwa logowanie…", 22, INK));
        button("Anuluj", this::disconnect);
        // The connection attempt runs on a worker. Exceptions are only logged here; the finally
        // block wipes both arrays whatever the outcome.
        workers.execute(() -> {
            try {
                boundConnection.connect(loginText, passwordText, pinText);
            } catch (Exception exception) {
                Log.e("RabbitNetwork", "Game connection failed", exception);
            } finally {
                Arrays.fill(passwordText, '\0');
                Arrays.fill(pinText, '\0');
            }
        });
    }

    private void showRetry() {
        button("Wróć do logowania", this::disconnect);
    }

    /**
     * Ignored once a slot has been chosen. It saves the list for Back, then shows one button per
     * slot; tapping one locks the screen and sends select on a worker. The create button appears
     * only while the account holds fewer characters than the connection's capacity.
     */
    private void showCharacters(List<GameConnection.CharacterSlot> list) {
        if (selecting) return;
        closeCreator(); lastCharacters = new ArrayList<>(list); content.removeAllViews();
        content.addView(label("Wybierz postać", 25, INK));
        if (list.isEmpty()) content.addView(label("Stwórz pierwszego bohatera i rozpocznij przygodę.", 17, INK));
        for (GameConnection.CharacterSlot slot : list) {
            button(slot.name + "  ·  poziom " + slot.level, () -> {
                selecting = true;
                content.removeAllViews();
                content.addView(label("Wczytywanie postaci…", 22, INK));
                GameConnection boundConnection = connection;
                workers.execute(() -> boundConnection.select(slot.slot));
            });
        }
        if (connection != null && list.size() < connection.characterCapacity())
            button("Stwórz postać", () -> showCreator(list));
        button("Wyloguj", this::disconnect);
        message.setText("Konto połączone z serwerem gry");
    }

    /**
     * Clears both creator flags and pauses and removes the preview. Branding reappears only in
     * landscape. The null checks matter on the first showLogin, which calls this before layout has
     * set accountRoot.
     */
    private void closeCreator() {
        creatorOpen = false; creatorBusy = false;
        if (creatorPreview != null) {
            creatorPreview.onPause();
            accountRoot.removeView(creatorPreview);
            creatorPreview = null;
        }
        if (accountBranding != null)
            accountBranding.setVisibility(accountRoot.getWidth() > accountRoot.getHeight()
                    ? View.VISIBLE : View.GONE);
    }

    /**
     * Locks the create and back buttons while a request is pending. creationFailed and
     * closeCreator release the lock.
     */
    private void setCreatorBusy(boolean value) {
        creatorBusy = value;
        if (createButton != null) {
            createButton.setEnabled(!value);
            createButton.setText(value ? "Tworzenie postaci…" : "Utwórz postać");
        }
        if (creatorBack != null) creatorBack.setEnabled(!value);
    }

    /**
     * Spinner over fixed options with light closed-state text, appended to `content` at 48dp high.
     */
    private Spinner chooser(String[] options) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options) {
            @Override public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(INK);
                view.setTextSize(15);
                view.setPadding(dp(10), dp(10), dp(10), dp(10));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackgroundColor(0xFF233036);
        content.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
        return spinner;
    }

    /**
     * Builds the creator form for the lowest unused slot index. For example, used slots {0, 2}
     * give slot 1, shown as place 2. If that index reaches capacity it falls back to the list with
     * a message. The kingdom is chosen only for the account's first character; otherwise the
     * account's kingdom is shown read-only. One-element arrays let the lambdas read the flag and
     * the chooser.
     */
    private void showCreator(List<GameConnection.CharacterSlot> list) {
        if (connection == null || creatorBusy) return;
        closeCreator(); creatorOpen = true;
        accountBranding.setVisibility(View.GONE); content.removeAllViews();
        content.addView(label("Stwórz bohatera", 24, INK));
        Set<Integer> used = new HashSet<>(); for (GameConnection.CharacterSlot slot : list) used.add(slot.slot);
        int free = 0; while (used.contains(free)) free++;
        if (free >= connection.characterCapacity()) { showCharacters(list); message.setText("Wszystkie miejsca postaci są zajęte."); return; }
        content.addView(label("Miejsce " + (free + 1) + " / " + connection.characterCapacity(), 11, 0xFFA3B6B1));
        EditText name = field("Nick postaci", false, false); name.setContentDescription("Nick nowej postaci");
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Protocol.CHARACTER_NAME_MAX_LEN)});
        content.addView(label("Klasa", 12, GOLD));
        Spinner classChooser = chooser(CharacterCreation.CLASSES); classChooser.setContentDescription("Klasa postaci");
        content.addView(label("Płeć", 12, GOLD));
        Spinner genderChooser = chooser(new String[]{"Mężczyzna", "Kobieta"}); genderChooser.setContentDescription("Płeć postaci");
        TextView description = label(CharacterCreation.DESCRIPTIONS[0], 12, 0xFFC5C7BA); content.addView(description);
        String[] empireNames = {"Shinsoo · czerwone", "Chunjo · żółte", "Jinno · niebieskie"};
        final boolean[] firstCharacter = {list.isEmpty()}; int accountEmpire = connection.empire();
        content.addView(label(firstCharacter[0] ? "Królestwo — wybór dla całego konta" : "Królestwo konta", 12, GOLD));
        final Spinner[] empireChooser = {firstCharacter[0] ? chooser(empireNames) : null};
        if (empireChooser[0] != null) {
            empireChooser[0].setContentDescription("Królestwo pierwszej postaci");
            // Preselects the account's kingdom when it is 1–3; any other value preselects the
            // third entry.
            empireChooser[0].setSelection(accountEmpire >= 1 && accountEmpire <= 3 ? accountEmpire - 1 : 2);
        } else content.addView(label(accountEmpire >= 1 && accountEmpire <= 3
                    ? empireNames[accountEmpire - 1] : "Nieznane — zaloguj się ponownie", 14, INK));
        TextView mapNote = label("", 11, 0xFFCBB789); content.addView(mapNote);
        if (empireChooser[0] != null) empireChooser[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mapNote.setText("Królestwa nie zmienisz przy tworzeniu kolejnych postaci.");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        creatorPreview = new CharacterPreview(this);
        // Starts at 1×1; resizeCreator, posted to run after the next layout, gives it its real
        // size.
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(1, 1, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Index 1 places the preview above the background image and below the shade, branding and
        // panel.
        accountRoot.addView(creatorPreview, 1, previewParams);
        accountRoot.post(this::resizeCreator);
        // RACES is indexed [class][gender], so either spinner changing updates the preview race;
        // the description follows the class alone.
        AdapterView.OnItemSelectedListener update = new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
            if (creatorPreview != null) creatorPreview.race(CharacterCreation.RACES[classChooser.getSelectedItemPosition()][genderChooser.getSelectedItemPosition()]);
            description.setText(CharacterCreation.DESCRIPTIONS[classChooser.getSelectedItemPosition()]);
        } public void onNothingSelected(AdapterView<?> p) { } };
        classChooser.setOnItemSelectedListener(update); genderChooser.setOnItemSelectedListener(update);
        int slotId = free;
        createButton = button("Utwórz postać", () -> {
            if (creatorBusy || connection == null) return;
            String nick = name.getText().toString().trim();
            int clazz = classChooser.getSelectedItemPosition(), gender = genderChooser.getSelectedItemPosition();
            // validate returns an error text or null. On error the name field is focused and
            // nothing is sent.
            String error = CharacterCreation.validate(nick, clazz, gender);
            if (error != null) { message.setText(error); name.requestFocus(); return; }
            // Kingdom number is the chooser position plus one (1–3), or the account's existing
            // kingdom for later characters.
            int empire = empireChooser[0] == null ? accountEmpire
                    : empireChooser[0].getSelectedItemPosition() + 1;
            ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(name.getWindowToken(), 0);
            setCreatorBusy(true); message.setText("Czekam na potwierdzenie serwera…");
            GameConnection boundConnection = connection;
            // The slot, name, class, gender and kingdom go out on a worker. The server's answer
            // comes back through the listener, and creationFailed unlocks the form.
            workers.execute(() -> boundConnection.createCharacter(slotId, nick, clazz, gender, empire));
        });
        creatorBack = button("Wróć do postaci", () -> { if (!creatorBusy) showCharacters(list); });
        message.setText("Przesuń palcem po modelu, aby go obrócić.");
    }

    /**
     * Hides the preview in portrait. In landscape it takes 48% of the width minus the margin, and
     * the height minus both margins, clamped to at least 1 px. At 2400×1080 with margin 80 that is
     * 1072×920.
     */
    private void resizeCreator() {
        if (creatorPreview == null || accountRoot == null) return;
        int width = accountRoot.getWidth(), height = accountRoot.getHeight();
        int margin = Math.max(dp(12), width / 30);
        boolean wide = width > height;
        creatorPreview.setVisibility(wide ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) creatorPreview.getLayoutParams();
        int previewWidth = (int) (width * 0.48f) - margin, previewHeight = height - margin * 2;
        if (params.width != previewWidth || params.height != previewHeight || params.leftMargin != margin) {
            params.width = Math.max(1, previewWidth);
            params.height = Math.max(1, previewHeight);
            params.leftMargin = margin;
            creatorPreview.setLayoutParams(params);
        }
    }

    /**
     * The first call switches to immersive fullscreen and builds the world root with HUD and
     * joystick. Every call overrides names and levels from the mob catalog (type 6 actors skipped)
     * and refreshes visibleActors. It then pushes the actors to the world and HUD, updates own
     * name and alignment, and refreshes the target label.
     */
    private void showWorld(int ownVid, int ownX, int ownY, ArrayList<GameConnection.Actor> actors) {
        if (world == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        for (GameConnection.Actor actor : actors) {
            if (actor.type == 6) continue;
            JSONObject mob = mobCatalog.optJSONObject(String.valueOf(actor.race));
            // Catalog values replace the server's only where the key exists; a missing key keeps
            // the actor's own name or level.
            if (mob != null) { actor.name = mob.optString("name", actor.name); actor.level = mob.optInt("level", actor.level); }
        }
        visibleActors.clear(); visibleActors.addAll(actors);
        if (world == null) {
            FrameLayout root = new FrameLayout(this);
            world = new World3D(MainActivity.this,
                    (x, y, angle, moving) -> {
                GameConnection moveConnection = connection;
                if (moveConnection != null) movementWriter.execute(() ->
                        moveConnection.move(x, y, angle, moving));
                runOnUiThread(() -> { if (hud != null) hud.minimap.position(x, y); });
            });
            world.setTargetListener(targetId -> {
                GameConnection targetConnection = connection;
                if (targetConnection != null) workers.execute(() -> targetConnection.target(targetId));
            });
            world.setMapErrorListener(error -> runOnUiThread(() ->
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show()));
            root.addView(world, new FrameLayout.LayoutParams(-1, -1));
            // Maps HUD controls to activity methods. Network actions capture the current
            // connection and run on workers.
            hud = new GameHud(MainActivity.this, catalog, skillCatalog, new GameHud.Actions() {
                @Override public void chat() { openChat(); }
                @Override public void bag() { openInventory(); }
                @Override public void friends() { openFriends(); }
                @Override public void logout() { disconnect(); }
                @Override public void shop() { openItemShop(); }
                @Override public void hold(boolean held) { setAttackHeld(held); }
                @Override public void next() { selectNext(); }
                @Override public void skill(int id) { castSkill(id); }
                @Override public void item(GameConnection.InventoryItem item) {
                    GameConnection boundConnection = connection;
                    if (boundConnection != null) workers.execute(() -> boundConnection.useItem(item));
                }
                @Override public void mode() { chooseAttackMode(); }
                @Override public void horse() {
                    setAttackHeld(false);
                    GameConnection boundConnection = connection;
                    if (boundConnection != null) workers.execute(boundConnection::horse);
                }
                @Override public void target(int targetId) {
                    GameConnection boundConnection = connection;
                    if (boundConnection != null) workers.execute(() -> boundConnection.target(targetId));
                }
                @Override public void revive() {
                    if (connection != null) workers.execute(connection::revive);
                }
            });
            root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
            // Replays state that may have arrived before the HUD existed: combat, inventory, chat
            // and attack mode.
            if (combatState != null) hud.update(combatState);
            hud.inventory(inventoryItems);
            hud.chat(chatLines);
            hud.mode(attackMode, attackHeld);
            world.attackInPlace(attackMode == 2);
            Joystick joystick = new Joystick(MainActivity.this);
            FrameLayout.LayoutParams pad = new FrameLayout.LayoutParams(dp(130), dp(130), Gravity.BOTTOM | Gravity.START);
            pad.leftMargin = dp(12); pad.bottomMargin = dp(14);
            root.addView(joystick, pad);
            // Scales the joystick to the padded area against a 960×430 reference, using the
            // smaller ratio. For 2200×1000 px: scale = min(2.29, 2.33) = 2.29, size = 257 px,
            // margins = 23 px. Params change only when the size differs, which avoids a layout
            // loop.
            root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                float scale = Math.min(
                        (right - left - root.getPaddingLeft() - root.getPaddingRight()) / 960f,
                        (bottom - top - root.getPaddingTop() - root.getPaddingBottom()) / 430f);
                int size = Math.round(112 * scale);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) joystick.getLayoutParams();
                if (params.width != size) {
                    params.width = params.height = size;
                    params.leftMargin = params.bottomMargin = Math.round(10 * scale);
                    joystick.setLayoutParams(params);
                }
            });
            // Pads the root by the system window insets so the HUD and joystick stay clear of the
            // bars, then consumes the insets.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
            setContentView(root);
            root.requestApplyInsets();
        }
        world.update(ownVid, ownX, ownY, actors);
        if (hud != null) hud.actors(ownVid, ownX, ownY, actors);
        // Only the player's own actor sets the HUD name and alignment.
        for (GameConnection.Actor actor : actors) if (actor.id == ownVid && hud != null) { hud.name = actor.name; hud.alignment = actor.alignment; hud.render(); }
        updateTargetLabel();
    }

    /**
     * Builds "Lv. N  name" for the connection's target, preferring the mob catalog entry for its
     * race. Without one it uses the server level and name, with a fallback word for a blank name;
     * with no target it shows an empty string. The world is also told the target id and whether
     * attack is held.
     */
    private void updateTargetLabel() {
        if (hud == null || connection == null) return;
        GameConnection.Actor target = connection.targetActor();
        JSONObject mob = target == null ? null : mobCatalog.optJSONObject(String.valueOf(target.race));
        hud.target = target == null ? "" : ("Lv. " + (mob == null ? target.level : mob.optInt("level")) + "  "
                + (mob == null ? (target.name.isEmpty() ? "Potwór" : target.name) : mob.optString("name")));
        hud.render();
        if (world != null) world.combat(connection.targetId(), attackHeld);
    }

    /**
     * Always cancels a pending tick first, so two attack loops never run together. When holding
     * starts with no target (id 0) it requests the next target, then starts the loop at once.
     */
    private void setAttackHeld(boolean value) {
        attackHeld = value;
        if (hud != null) hud.mode(attackMode, attackHeld);
        combatHandler.removeCallbacks(attackTick);
        if (world != null) world.combat(connection == null ? 0 : connection.targetId(), attackHeld);
        if (attackHeld) {
            if (connection != null && connection.targetId() == 0) selectNext();
            combatHandler.post(attackTick);
        }
    }

    /**
     * Releases attack before showing the dialog. Choice index 0 is manual, 1 auto and 2 in place;
     * only mode 2 turns on the world's in-place attack.
     */
    private void chooseAttackMode() {
        setAttackHeld(false);
        new AlertDialog.Builder(this).setTitle("Tryb ataku")
                .setSingleChoiceItems(new String[]{
                        "Ręczny — przytrzymaj przycisk ataku",
                        "Auto — kliknij, aby rozpocząć / zatrzymać",
                        "W miejscu — atakuj bez podchodzenia"}, attackMode,
                        (dialog, checked) -> {
                            attackMode = checked;
                            if (world != null) world.attackInPlace(checked == 2);
                            if (hud != null) hud.mode(checked, false);
                            dialog.dismiss();
                        })
                .setNegativeButton("Anuluj", null).show();
    }

    /**
     * Used by auto attack. It requests the nearest living actor of type 0 or 2 closer than 3000
     * units to the player's own actor, with no toast. It does nothing when the own actor or any
     * candidate is missing.
     */
    private void selectNextQuietly() {
        if (connection == null || world == null) return;
        GameConnection.Actor own = null;
        for (GameConnection.Actor actor : visibleActors) if (actor.id == world.ownId()) own = actor;
        if (own == null) return;
        GameConnection.Actor best = null; double bestDistance = 3000;
        for (GameConnection.Actor actor : visibleActors) if (!actor.dead && (actor.type == 0 || actor.type == 2)) {
            double distance = Math.hypot(actor.x - own.x, actor.y - own.y);
            if (distance < bestDistance) { best = actor; bestDistance = distance; }
        }
        if (best != null) { GameConnection boundConnection = connection; int id = best.id; workers.execute(() -> boundConnection.target(id)); }
    }

    /**
     * Cycles targets. Living type 0 or 2 actors within 3000 units are sorted by distance, and the
     * one after the current target is chosen, wrapping around. If the current target is not in the
     * list, selected stays -1 and the nearest is picked. With three candidates and the target at
     * index 2, (2+1) % 3 = 0 gives the nearest.
     */
    private void selectNext() {
        if (connection == null || visibleActors.isEmpty()) return;
        GameConnection.Actor own = null;
        if (world != null) for (GameConnection.Actor actor : visibleActors)
            if (actor.id == world.ownId()) own = actor;
        if (own == null) return;
        ArrayList<GameConnection.Actor> candidates = new ArrayList<>();
        for (GameConnection.Actor actor : visibleActors) {
            if (!actor.dead && (actor.type == 0 || actor.type == 2)
                    && Math.hypot(actor.x - own.x, actor.y - own.y) < 3000)
                candidates.add(actor);
        }
        GameConnection.Actor reference = own;
        candidates.sort(Comparator.comparingDouble(actor ->
                Math.hypot(actor.x - reference.x, actor.y - reference.y)));
        if (candidates.isEmpty()) {
            Toast.makeText(this, "Brak potworów w pobliżu", Toast.LENGTH_SHORT).show();
            return;
        }
        int selected = -1;
        for (int i = 0; i < candidates.size(); i++)
            if (candidates.get(i).id == connection.targetId()) selected = i;
        int id = candidates.get((selected + 1) % candidates.size()).id;
        GameConnection boundConnection = connection;
        workers.execute(() -> boundConnection.target(id));
    }

    /**
     * Releases attack, then reads the skill level from the combat state (0 when unlearned) and
     * evaluates cost and cooldown at that level. It refuses with a toast when SP is below the
     * cost. The HUD cooldown starts only if skill() reports the send succeeded.
     */
    private void castSkill(int id) {
        setAttackHeld(false);
        if (connection == null || skillCatalog == null || combatState == null) return;
        SkillCatalog.Skill skill = skillCatalog.entries.get(id);
        if (skill == null) return;
        int level = combatState.skills.getOrDefault(id, 0);
        int cost = (int) SkillCatalog.evaluate(skill.cost, level);
        if (combatState.sp < cost) { Toast.makeText(this, "Za mało many", Toast.LENGTH_SHORT).show(); return; }
        int cd = (int) SkillCatalog.evaluate(skill.cooldown, level);
        GameConnection boundConnection = connection;
        workers.execute(() -> {
            if (boundConnection.skill(id, skill.motion, cd, skill.range, skill.offensive, skill.shoot, skill.hits)) {
                Log.i("RabbitCombat", "SKILL_SENT id=" + id + " target=" + boundConnection.targetId());
                // Cooldown end is cd seconds scaled by 100 / max(100, castSpeed). With cd 10 and
                // castSpeed 125 that is 10·1000·100/125 = 8000 ms. A cast speed under 100 counts
                // as 100, so the wait never exceeds cd.
                runOnUiThread(() -> { if (hud != null) hud.cooldown(id, System.currentTimeMillis() + (long) cd * 1000L * 100L / Math.max(100, combatState.castSpeed)); });
            }
        });
    }

    private void appendChat(int type, String text) {
        // Strips colour codes (|c plus eight hex digits, and |r), link headers from |H to |h, and
        // any leftover |h before display.
        String clean = text.replaceAll("\\|c[0-9a-fA-F]{8}|\\|r", "").replaceAll("\\|H[^|]*\\|h", "").replace("|h", "");
        String prefix = "";
        if (type == 3) prefix = "[Grupa] ";
        else if (type == 4) prefix = "[Gildia] ";
        else if (type == 6) prefix = "[Wołaj] ";
        else if (type == 1 || type == 2) prefix = "[System] ";
        chatLines.add(prefix + clean);
        while (chatLines.size() > 100) chatLines.remove(0);
        if (hud != null) hud.chat(chatLines);
        if (chatPanel != null && chatPanel.isShowing()) chatPanel.lines(chatLines);
    }

    /**
     * Reuses nothing: while a panel is showing it returns; otherwise it opens a new one. Sending
     * runs on a worker, and the panel's sent() is called only when chat() returns true.
     */
    private void openChat() {
        setAttackHeld(false);
        if (chatPanel != null && chatPanel.isShowing()) return;
        chatPanel = new ChatPanel(this, (text, channel) -> {
            GameConnection boundConnection = connection;
            if (boundConnection != null) workers.execute(() -> {
                if (boundConnection.chat(text, channel))
                    runOnUiThread(() -> { if (chatPanel != null) chatPanel.sent(); });
            });
        });
        chatPanel.lines(chatLines);
        chatPanel.show();
    }

    /**
     * Opens the shop with an empty state and then asks the server for its contents. That data
     * arrives through the itemshop callback, which updates this panel. Buying sends the index, and
     * closing sends itemshop(false).
     */
    private void openItemShop() {
        setAttackHeld(false);
        if (itemShop != null && itemShop.isShowing()) return;
        GameConnection boundConnection = connection;
        if (boundConnection == null) return;
        itemShop = new ItemShopPanel(this, catalog,
                index -> workers.execute(() -> boundConnection.buyItemshop(index)),
                () -> workers.execute(() -> boundConnection.itemshop(false)));
        itemShop.update(new ItemShopState(), combatState == null ? 0 : combatState.level);
        itemShop.show();
        workers.execute(() -> boundConnection.itemshop(true));
    }

    /**
     * Builds a new dialog each time. friendRows is kept in a field so friends() updates re-render
     * the rows while it is open.
     */
    private void openFriends() {
        setAttackHeld(false);
        friendRows = new LinearLayout(this);
        friendRows.setOrientation(LinearLayout.VERTICAL);
        friendRows.setPadding(dp(18), dp(12), dp(18), dp(12));
        friendRows.setBackgroundColor(0xFF102024);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(friendRows);
        friendDialog = new AlertDialog.Builder(this).setTitle("Znajomi")
                .setView(scroll).setNegativeButton("Zamknij", null).create();
        renderFriends();
        friendDialog.show();
    }

    /**
     * One row per friend: a filled dot and green text when online, a hollow dot and grey text when
     * offline.
     */
    private void renderFriends() {
        if (friendRows == null) return;
        friendRows.removeAllViews();
        if (friendState.isEmpty()) friendRows.addView(label("Twoja lista znajomych jest pusta", 15, INK));
        for (Map.Entry<String, Boolean> entry : friendState.entrySet()) {
            TextView row = label((entry.getValue() ? "●  " : "○  ") + entry.getKey()
                    + "   ·   " + (entry.getValue() ? "Dostępny" : "Offline"), 15,
                    entry.getValue() ? 0xFF8BD7AB : 0xFF94A7A6);
            row.setPadding(0, dp(8), 0, dp(8));
            friendRows.addView(row);
        }
    }

    /**
     * Needs the item catalog. The first callback uses an item through the connection; the second
     * assigns it to a HUD quick slot.
     */
    private void openInventory() {
        setAttackHeld(false);
        if (catalog == null) { Toast.makeText(this, "Nie udało się wczytać katalogu przedmiotów", Toast.LENGTH_LONG).show(); return; }
        inventory = new InventoryPanel(this, catalog, item -> {
            GameConnection boundConnection = connection;
            if (boundConnection != null) workers.execute(() -> boundConnection.useItem(item));
        }, item -> { if (hud != null) hud.quick.assign(item); });
        inventory.update(inventoryItems);
        inventory.show();
    }

    /**
     * On-screen stick. The base circle has a radius of 42% of the smaller side, and the knob is
     * drawn at the normalized offset times 65% of that radius.
     */
    private final class Joystick extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float x, y;
        Joystick(Context context) {
            super(context);
            setContentDescription("Sterowanie ruchem");
        }
        @Override protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) * 0.42f;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            paint.setColor(0x6617292C); canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0x99D7B779); canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xBBD7B779); canvas.drawCircle(cx + x * radius * 0.65f, cy + y * radius * 0.65f, radius * 0.35f, paint);
        }
        /**
         * Every event goes to the world, with a redraw. Up or cancel recentres the stick, and a
         * new touch releases a held attack. Other events normalize the offset to the radius.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                x = y = 0;
            } else {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) setAttackHeld(false);
                float radius = Math.min(getWidth(), getHeight()) * 0.42f;
                x = (event.getX() - getWidth() / 2f) / radius;
                y = (event.getY() - getHeight() / 2f) / radius;
                float length = (float) Math.hypot(x, y);
                // Clamps to the unit circle. At radius 100, a touch 150 px right of centre gives x
                // = 1.5, clamped to 1.
                if (length > 1) { x /= length; y /= length; }
            }
            if (world != null) world.joystick(x, y);
            invalidate(); return true;
        }
    }

    /**
     * Advancing generation first drops every callback already posted by the old session. It then
     * clears chat and dialogs, discards a waiting move, closes the connection and rebuilds the
     * login screen.
     */
    private void disconnect() {
        generation++;
        setAttackHeld(false);
        if (chatPanel != null) { chatPanel.dismiss(); chatPanel = null; }
        chatLines.clear();
        if (friendDialog != null) { friendDialog.dismiss(); friendDialog = null; }
        movementWriter.getQueue().clear();
        if (connection != null) { connection.close(); connection = null; }
        showLogin();
    }

    /**
     * In the creator, Back returns to the saved character list unless a request is pending.
     * Everywhere else it logs out.
     */
    @Override public void onBackPressed() {
        if (creatorOpen) { if (!creatorBusy) showCharacters(lastCharacters); }
        else disconnect();
    }

    /**
     * Runs when the activity is kept across a configuration change. Open panels resize on a post,
     * after the decor view has its new size.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (itemShop != null && itemShop.isShowing())
            getWindow().getDecorView().post(() -> itemShop.resize());
        if (chatPanel != null && chatPanel.isShowing())
            getWindow().getDecorView().post(() -> chatPanel.resize());
        if (inventory != null && inventory.isShowing())
            getWindow().getDecorView().post(() -> inventory.resize());
    }

    /**
     * Leaving the app disconnects, but a stop caused by recreation for a configuration change does
     * not.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations() && connection != null) disconnect();
    }

    /**
     * Invalidates the session, closes the connection, ends the attack loop and interrupts both
     * thread pools before the activity goes away.
     */
    @Override protected void onDestroy() {
        generation++;
        if (connection != null) connection.close();
        combatHandler.removeCallbacks(attackTick);
        workers.shutdownNow();
        movementWriter.shutdownNow();
        super.onDestroy();
    }
}
