/*
 * Runs the home screen. Each menu button resets both grids through showSection. loadList then
 * fetches the section's rows from the API on a pool thread and, if that section is still shown,
 * fills a grid with an adapter built by reflection whose clicks go to openItem. The public statics
 * are shared state: the entry points, session, language and player settings read by loadList and
 * the player screen, plus the socket and the sauljustcome flag that gate pushed screens. onCreate
 * binds the views before connectSocket and the first btnHomeClick, since both paths touch them.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after login: a menu of sections, each listed from the API, and the push socket that
 * brings server messages. Its statics hold the entry points and the user's session and settings
 * that every other screen reads.
 */
public class HomeActivity extends Activity {

    /**
     * Base for every loadList request: the query, lang and session are appended to it directly, so
     * it must end with a slash.
     */
    public static String apiEntryPoint = "http://api.streamvendor.example/api/";
    public static String apiEntryPointSub = "http://api.streamvendor.example/";
    public static String apiEntryPointUplay = "http://api-m.streamvendor.example/api-m/";
    public static String versionEntryPoint = "http://update.streamvendor.example/";
    public static String kimageEntryPoint = "http://img.streamvendor.example/";
    /**
     * Address given to IO.socket in connectSocket; a malformed value makes connectSocket log and
     * return without registering listeners.
     */
    public static String pushEntryPoint = "http://push.streamvendor.example:3000";

    /**
     * This class only reads it: it is appended to every API request and sent as the payload of the
     * socket's join.
     */
    public static String userSession = "";
    public static String userAvatar = "";
    public static String user_ip = "";
    public static String user_name = "";
    public static String contact_info = "";
    /**
     * Code of the last channel opened: openItem sets it before starting the player, and the player
     * rewrites it on each change and compares against it to drop stale replies.
     */
    public static String userLastChannel = "";
    public static String userLang = "";
    /**
     * Any value other than "no" lets the VIP list and private channels load without the PIN
     * screen; both onResume methods check it after that screen closes.
     */
    public static String private_enabled = "no";

    public static String tv_server = "";
    public static String tv_default_res = "";
    public static String vod_server = "";
    public static String vod_default_res = "";
    public static String vod_default_audio = "";
    public static String vod_default_subs = "";

    public static int overlayDelay = 5000;
    public static boolean use_rtmp = false;
    public static boolean livepause = false;
    public static boolean mxplayer = false;
    public static boolean classicplayer = false;
    public static boolean extplayer = false;
    public static boolean app_is_updated = false;
    /**
     * Set by openPushed when a pushed screen opens, and from then on it blocks further pushed
     * screens; this class never clears it.
     */
    public static boolean sauljustcome = false;

    /**
     * Static handle to the most recently created HomeActivity.
     */
    public static Activity activity;
    public static Socket mSocket;

    TextView txtSection;
    GridView gridTop;
    GridView gridMain;
    LinearLayout accountButtons;
    /**
     * Name of the section shown; loadList captures it per request so that a late reply for a
     * section the user has left is dropped.
     */
    String section = "home";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the fontPath attribute when views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font before setContentView, so the layout inflated below already uses
        // it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        activity = this;
        // Copied once, so a later change to MainActivity.lang reaches loadList only when this
        // activity is created again.
        userLang = MainActivity.lang;

        txtSection = (TextView) findViewById(R.id.txtSection);
        gridTop = (GridView) findViewById(R.id.gridTop);
        gridMain = (GridView) findViewById(R.id.gridMain);
        accountButtons = (LinearLayout) findViewById(R.id.accountButtons);

        // btnHomeClick can be called with null because the menu handlers never read their view
        // argument.
        connectSocket();
        btnHomeClick(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the PIN screen: a right PIN opens the VIP list.
        if (section.equals("vip") && !private_enabled.equals("no")) {
            loadVip();
        }
    }

    // PUSH SOCKET
    private void connectSocket() {
        try {
            // IO.socket only builds the client; nothing connects until connect() at the end, after
            // every listener is registered, so no event arrives before its handler.
            mSocket = IO.socket(pushEntryPoint);
        } catch (URISyntaxException e) {
            Log.e("socket", e.toString());
            return;
        }
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Joins with whatever userSession holds at the moment of the connect event.
                mSocket.emit("join", userSession);
            }
        });
        mSocket.on("saul", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Reads the first two event arguments as type and message; String.valueOf turns a
                // null argument into "null".
                openPushed(SaulDialogActivity.class, String.valueOf(args[0]), String.valueOf(args[1]));
            }
        });
        mSocket.on("logged", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The logged screen gets the fixed type "logged" and the first argument as its
                // message.
                openPushed(LoggedAlert.class, "logged", String.valueOf(args[0]));
            }
        });
        mSocket.connect();
    }

    /**
     * Opens the screen for a pushed message unless one is showing already.
     */
    private void openPushed(final Class<?> screen, final String type, final String msg) {
        // Socket listeners run off the UI thread, so the flag check and startActivity move onto
        // it, where two pushes in a row are handled one after the other and only the first passes.
        runOnUiThread(new Runnable() {
            public void run() {
                if (sauljustcome) {
                    return;
                }
                sauljustcome = true;
                // The type and message travel as the "type" and "msg" extras.
                Intent intent = new Intent(getApplicationContext(), screen);
                intent.putExtra("type", type);
                intent.putExtra("msg", msg);
                startActivity(intent);
            }
        });
    }

    // MENU
    public void btnHomeClick(View view) {
        showSection("home", R.string.menu_home);
        // Both home rows use the content tag, so openItem picks each row's screen from its own
        // content_type.
        loadList("home/get/?row=featured&", "content", gridTop, AdapterGenericThumbsBig.class);
        loadList("home/get/?row=mylist&", "content", gridMain, AdapterGenericThumbs.class);
    }

    public void btnMoviesClick(View view) {
        showSection("movies", R.string.menu_movies);
        loadList("vod/get/cat/?catid=new&", "movie", gridTop, AdapterMovThumbsBig.class);
        loadList("vod/get/cat/?catid=all&", "movie", gridMain, AdapterMovThumbs.class);
    }

    public void btnSeriesClick(View view) {
        showSection("series", R.string.menu_series);
        loadList("series/get/cat/?catid=new&", "serie", gridTop, AdapterSerieThumbsBig.class);
        loadList("series/get/cat/?catid=all&", "serie", gridMain, AdapterSerieThumbs.class);
    }

    public void btnTvClick(View view) {
        showSection("tv", R.string.menu_tv);
        // TV fills only the main grid; the top grid stays hidden as showSection left it.
        loadList("tv/ch/list/?", "channel", gridMain, AdapterChannelIconHome.class);
    }

    public void btnSportClick(View view) {
        showSection("sport", R.string.menu_sport);
        // a match card is 300dp wide
        gridMain.setColumnWidth((int) (300 * getResources().getDisplayMetrics().density));
        loadList("sport/get/matches/?", "match", gridMain, AdapterSport.class);
    }

    public void btnVipClick(View view) {
        showSection("vip", R.string.menu_vip);
        // While the flag is "no", the PIN screen opens and the grid stays empty. Example: click
        // VIP with "no", enter the right PIN, come back; onResume sees section vip with the flag
        // changed and calls loadVip.
        if (private_enabled.equals("no")) {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("from", "vip");
            startActivity(intent);
        } else {
            loadVip();
        }
    }

    private void loadVip() {
        // Rows use the movie tag, so clicks open MovieDetails; because section is vip, loadList
        // adds movie_youtubeid "xxx" to each row.
        loadList("xxx/get/cat/?catid=all&", "movie", gridMain, AdapterMovThumbs.class);
    }

    public void btnAccountClick(View view) {
        showSection("account", R.string.menu_account);
        // showSection has just hidden these buttons; only the account section shows them again.
        accountButtons.setVisibility(View.VISIBLE);
        loadList("user/packages/get/?", "package", gridTop, AdapterPackages.class);
        loadList("user/payment/get/?", "payment", gridMain, AdapterPayments.class);
    }

    public void btnRecClick(View view) {
        startActivity(new Intent(this, RecActivity.class));
    }

    public void btnSettingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void btnAccountPassClick(View view) {
        startActivity(new Intent(this, AccountPassActivity.class));
    }

    public void btnAccountPinClick(View view) {
        startActivity(new Intent(this, AccountPinActivity.class));
    }

    /**
     * Resets the shared views before a section loads. It clears both adapters so old rows stop
     * being clickable, and hides the top grid until loadList shows it. It also restores the 160dp
     * column width that the sport section changes (e.g. density 2.0 gives 320 px).
     */
    private void showSection(String name, int title) {
        section = name;
        txtSection.setText(getResources().getString(title));
        accountButtons.setVisibility(View.GONE);
        gridTop.setAdapter(null);
        gridTop.setVisibility(View.GONE);
        gridMain.setAdapter(null);
        gridMain.setColumnWidth((int) (160 * getResources().getDisplayMetrics().density));
    }

    /**
     * Lists the API's answer in the grid: one row per tag element, keyed by its child elements'
     * names. query is the path and its parameters, ending in "?" or "&".
     */
    private void loadList(final String query, final String tag, final GridView grid,
                          final Class<? extends BaseAdapter> adapterClass) {
        // Captured before the task starts and compared with section in onPostExecute. Example:
        // click Movies, then TV at once; the movie replies arrive with section "tv" and return
        // without touching the grids.
        final String forSection = section;
        // Filled on the pool thread and read only from onPostExecute and click handlers, which run
        // after doInBackground has returned.
        final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // query must end in "?" or "&" so lang can follow directly, e.g. "tv/ch/list/?"
                // becomes apiEntryPoint + "tv/ch/list/?lang=…&user_loggedsession=…".
                String xml = parser.getXmlFromUrl(apiEntryPoint + query + "lang=" + userLang + "&user_loggedsession=" + userSession);
                Document doc = parser.getDomElement(xml);
                // With no document the list stays empty, and the grid is still shown with no rows.
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName(tag);
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        NodeList fields = nl.item(i).getChildNodes();
                        for (int j = 0; j < fields.getLength(); j++) {
                            Node field = fields.item(j);
                            // Only element children are kept, so whitespace text nodes are
                            // skipped. A repeated child name keeps its last value, and
                            // getTextContent flattens any nested markup into one string.
                            if (field instanceof Element) {
                                map.put(field.getNodeName(), field.getTextContent());
                            }
                        }
                        if (forSection.equals("vip")) {
                            // keeps the details screen and its players on the xxx paths
                            map.put("movie_youtubeid", "xxx");
                        }
                        items.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (!forSection.equals(section)) {
                    return;
                }
                grid.setVisibility(View.VISIBLE);
                try {
                    // Each adapter class needs a public (Context, ArrayList) constructor. If it
                    // lacks one or the constructor throws, the error is logged and the grid stays
                    // visible with no adapter and no click handler.
                    grid.setAdapter(adapterClass.getConstructor(Context.class, ArrayList.class)
                            .newInstance(HomeActivity.this, items));
                } catch (Exception e) {
                    Log.e("loadList", e.toString());
                    return;
                }
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same items list the adapter was built from.
                        openItem(tag, items.get(position));
                    }
                });
            }
        };
        // The thread pool lets a section's top and main requests run in parallel instead of
        // queueing on AsyncTask's serial default executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Opens the screen for a listed item, with the item's fields as extras.
     */
    private void openItem(String tag, HashMap<String, String> item) {
        // Home rows carry their own content_type; every other section uses its tag as the type.
        String type = tag.equals("content") ? item.get("content_type") : tag;
        Intent intent;
        if (type.equals("movie")) {
            intent = new Intent(this, MovieDetails.class);
        } else if (type.equals("serie")) {
            intent = new Intent(this, SerieDetails.class);
        } else if (type.equals("tv") || type.equals("channel")) {
            // Home rows name the channel in content_code, channel rows in channel_code; the value
            // is stored in the static so the player can zap from it.
            userLastChannel = tag.equals("content") ? item.get("content_code") : item.get("channel_code");
            intent = new Intent(this, TvPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL", userLastChannel);
        } else if (type.equals("match")) {
            intent = new Intent(this, SportChannelsActivity.class);
        } else if (type.equals("payment")) {
            intent = new Intent(this, AccountPay.class);
            // The payment_code compared here selects mode "tm"; any other code opens mode
            // "coupon".
            intent.putExtra("mode", item.get("payment_code").equals("truemoney") ? "tm" : "coupon");
        } else {
            // Types with no screen, such as package rows in the account section, do nothing on
            // click.
            return;
        }
        // Every field of the row is copied as a String extra under its element name, after the
        // extras set above, so a field named LASTCHANNEL or mode would replace them.
        for (Map.Entry<String, String> field : item.entrySet()) {
            intent.putExtra(field.getKey(), field.getValue());
        }
        startActivity(intent);
    }
}
