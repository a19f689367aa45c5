/*
 * Runs a download speed test against every TV and VOD server the API lists, then suggests the
 * fastest server of each kind and a video quality, and can save that choice. A click on the start
 * button resets the lists and starts a strict chain: the TV list is fetched in the background, its
 * completion fetches the VOD list, and that completion starts the tests. Each reachability probe
 * runs on its own thread, and each test's outcome is posted to the UI thread, which stores a
 * result and starts the next server by index until all are done. The shared testrunning flag holds
 * off back-navigation and new runs while the chain is active, and serversTested is the index every
 * result step reads.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import fr.bmartel.speedtest.ISpeedTestListener;
import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SpeedTestActivity  extends Activity {

    /**
     * The running log: most steps append to its current text, while each new server test and the
     * save step replace it.
     */
    TextView txtLog;
    String speedfile;
    Button btnStartTest;
    /**
     * Index into ServerList of the server being tested; each result step reads it and then
     * advances it, so it must stay in step with the chain.
     */
    int serversTested;
    /**
     * Count of all entries in ServerList, set in goSpeedTest; the chain stops when serversTested
     * reaches it.
     */
    int numberTotalServers;
    /**
     * Boxed flag set when a run starts and cleared when results are shown or settings are saved.
     */
    Boolean testrunning=false;
    /**
     * Servers from both fetches in fetch order, TV entries first and then VOD, each map holding
     * value, public_name, url (host only) and server_type.
     */
    ArrayList<HashMap<String, String>> ServerList;
    /**
     * Per-kind results in test order, each map holding value, public_name, result_mbps and
     * result_string; indices here do not match ServerList.
     */
    ArrayList<HashMap<String, String>> ServerListTV;
    ArrayList<HashMap<String, String>> ServerListVOD;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply the configured font to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font defaults are set before the layout is inflated, so they can apply to the views
        // setContentView creates.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        speedfile="http://media.example/speedtest/speedtest8.bin";

        setContentView(R.layout.activity_speed_test);

        txtLog=(TextView) findViewById(R.id.txtLog);
        btnStartTest = (Button) findViewById(R.id.btnStartTest);
        // The focused button gets the highlight color at full opacity and drops back to the dark
        // background at 0.6 alpha when focus leaves.
        btnStartTest.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    btnStartTest.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnStartTest.setAlpha(1);
                }else{
                    btnStartTest.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnStartTest.setAlpha((float) 0.6);

                }
            }
        });
        // Starting with focus on the button lets a key press start the test without moving focus
        // first.
        btnStartTest.requestFocus();
    }

    /**
     * While a run is active, back only shows a notice instead of closing the activity.
     */
    public void onBackPressed() {
        if (testrunning){
            Toast.makeText(getApplicationContext(), "Please Wait while the speedtest is completed...", Toast.LENGTH_LONG).show();
        }else{
            finish();
        }
    }

    /**
     * New lists each time mean a second run starts with no servers or results from the first; a
     * click during a run only shows the notice.
     */
    public void btnStartTestClick(View view) {

        if (!testrunning){
            ServerList=new ArrayList<>();
            ServerListTV=new ArrayList<>();
            ServerListVOD=new ArrayList<>();
            startTests();
        }else{
            Toast.makeText(getApplicationContext(), "Please Wait while the speedtest is completed...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag is set before the first fetch, so back and further clicks are held off from the
     * very start.
     */
    private void startTests() {
        testrunning=true;
        getTvServers();
    }

    /**
     * Clears the log and starts the first fetch; the next step, getVodServers, is called from
     * onPostExecute, so it runs on the UI thread after the TV list is complete.
     */
    private void getTvServers() {
        txtLog.setText("");
        txtLog.setText("Retrieving TV Servers list..."+"\n");
        // The params passed to executeOnExecutor are not read, and the task's result is always
        // null.
        AsyncTask aTask = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/isp.php?speedtest=1");
                Document doc = null;
                try {
                    // A parse failure leaves doc null, so no TV servers are added and goSpeedTest
                    // later ends the run.
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {}
                if (doc!=null) {
                    NodeList nl = doc.getElementsByTagName("isp");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        String cleanurl=parser.getValue(e, "isp_ip").replace("http://","");
                        if (cleanurl.contains(":")){
                            cleanurl=cleanurl.substring(0,cleanurl.lastIndexOf(":"));
                        }
                        // adding each child node to HashMap key => value
                        map.put("value", parser.getValue(e, "isp_id"));
                        map.put("public_name", parser.getValue(e, "isp_name"));
                        map.put("url", cleanurl);
                        // The type tag is how goSpeedTest counts kinds and how each result is
                        // filed into ServerListTV or ServerListVOD.
                        map.put("server_type", "tv");
                        // adding HashMap to ArrayList
                        ServerList.add(map);
                    }
                }
                return null;
            }
            protected void onPostExecute(Object feed){
                super.onPostExecute(feed);
                getVodServers();
            }
        };
        // The thread pool executor runs this task off AsyncTask's default serial queue.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Runs only after the TV fetch has finished, so VOD entries are appended after all TV entries
     * in ServerList.
     */
    private void getVodServers() {
        txtLog.setText(txtLog.getText().toString()+"\n"+"Retrieving VOD Servers list..."+"\n");
        AsyncTask aTask = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/servers_vod.php?speedtest=1");
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {}
                if (doc!=null){
                    NodeList nl = doc.getElementsByTagName("server");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Same host extraction as for TV servers, read from server_url instead.
                        String cleanurl=parser.getValue(e, "server_url").replace("http://","");
                        if (cleanurl.contains(":")){
                            cleanurl=cleanurl.substring(0,cleanurl.lastIndexOf(":"));
                        }
                        // adding each child node to HashMap key => value
                        map.put("value", parser.getValue(e, "server_id"));
                        map.put("public_name", parser.getValue(e, "server_public_name"));
                        map.put("url", cleanurl);
                        map.put("server_type", "vod");
                        // adding HashMap to ArrayList
                        ServerList.add(map);
                    }
                }
                return null;
            }
            protected void onPostExecute(Object feed){
                super.onPostExecute(feed);
                // The tests start only once both lists are in place.
                goSpeedTest();
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * Counts each kind, prints every server to the log and starts the test chain at index 0.
     */
    private void goSpeedTest() {
        int numberTvServers=0;
        int numberVodServers=0;
        // Counters are reset here because the same activity can run the test more than once.
        numberTotalServers=0;
        serversTested=0;
        for (int i = 0; i < ServerList.size(); i++) {
            txtLog.setText(txtLog.getText().toString()+"\n"+ServerList.get(i).get("public_name")+" "+ServerList.get(i).get("url"));
            if (ServerList.get(i).get("server_type").equals("tv")){
                numberTvServers++;
            }else{
                numberVodServers++;
            }
            numberTotalServers++;
        }
        // the suggestion needs both a TV and a VOD server: a list that did not come ends the test
        if (numberTvServers==0 || numberVodServers==0){
            txtLog.setText(txtLog.getText().toString()+"\n"+"Could not retrieve the servers list");
            testrunning=false;
            return;
        }
        // Only the first server is started here; each result step starts the next.
        speedTest(ServerList.get(0).get("url"));
    }

    /**
     * speedserver is a host without scheme or port; the stored result belongs to ServerList entry
     * serversTested, not to this argument, so the two must agree.
     */
    private void speedTest(final String speedserver) {
        // Replaces the log, so only the current server's progress is visible.
        txtLog.setText("Starting Speedtest for " + ServerList.get(serversTested).get("server_type") + " server " + ServerList.get(serversTested).get("public_name")+ "\n");
        // a server that gives no download stores a 0 result, and the chain moves on
        final Runnable noResult = new Runnable() {
            public void run() {
                txtLog.setText(txtLog.getText().toString()+"\ndownload result: 0 Mbps");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("value", ServerList.get(serversTested).get("value"));
                map.put("public_name", ServerList.get(serversTested).get("public_name"));
                map.put("result_mbps", readableFileSize((long) 0));
                map.put("result_string", readableFileSizeWithMetric((long) 0));
                if (ServerList.get(serversTested).get("server_type").equals("tv")){
                    ServerListTV.add(map);
                }else{
                    ServerListVOD.add(map);
                }
                serversTested++;
                if (serversTested<numberTotalServers){
                    speedTest(ServerList.get(serversTested).get("url"));
                }else{
                    showResults();
                }
            }
        };
        // A new socket and listener are made for each server tested.
        final SpeedTestSocket speedTestSocket = new SpeedTestSocket();
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onDownloadPacketsReceived(final int packetSize, final float transferRateBitPerSeconds, final float transferRateOctetPerSeconds) {
                System.out.println("download transfer rate  : " + transferRateBitPerSeconds + " bps");
                System.out.println("download transfer rate  : " + transferRateOctetPerSeconds + "Bps");
                // Work is posted to the UI thread, so txtLog, the result lists and serversTested
                // are touched only there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txtLog.setText(txtLog.getText().toString()+"\ndownload result: " + readableFileSizeWithMetric((long) transferRateBitPerSeconds));

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("value", ServerList.get(serversTested).get("value"));
                        map.put("public_name", ServerList.get(serversTested).get("public_name"));
                        // A rate is kept only when packetSize is above 500000; otherwise the
                        // server is stored with 0, as an unreachable one is. Example: 5000000
                        // bit/s becomes result_mbps 4.8 and result_string 4.8 Mbps.
                        if (packetSize>500000) {
                            map.put("result_mbps", readableFileSize((long) transferRateBitPerSeconds));
                            map.put("result_string", readableFileSizeWithMetric((long) transferRateBitPerSeconds));
                        }else{
                            map.put("result_mbps", readableFileSize((long) 0));
                            map.put("result_string", readableFileSizeWithMetric((long) 0));
                        }
                        if (ServerList.get(serversTested).get("server_type").equals("tv")){
                            ServerListTV.add(map);
                        }else{
                            ServerListVOD.add(map);
                        }
                        // Advancing the index and starting the next test from here keeps the tests
                        // one at a time; after the last one the results are shown.
                        serversTested++;
                        if (serversTested<numberTotalServers){
                            speedTest(ServerList.get(serversTested).get("url"));
                        }else{
                            showResults();
                        }
                    }
                });
            }
            @Override
            public void onDownloadError(int errorCode, String errorMessage) {
                System.out.println("Download error " + errorCode + " occured with message : " + errorMessage);
                // A failed download takes the same path as an unreachable host: a 0 result and
                // then the next server.
                runOnUiThread(noResult);
            }
            @Override
            public void onDownloadProgress(final float percent, final SpeedTestReport downloadReport) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // One dot per progress callback shows the download is still running.
                        txtLog.setText(txtLog.getText().toString()+".");
                    }
                });


            }
            @Override
            public void onUploadPacketsReceived(int packetSize, float transferRateBitPerSeconds, float transferRateOctetPerSeconds) {
                System.out.println("download transfer rate  : " + transferRateBitPerSeconds + " bps");
                System.out.println("download transfer rate  : " + transferRateOctetPerSeconds + "Bps");
            }
            @Override
            public void onUploadError(int errorCode, String errorMessage) {
                System.out.println("Upload error " + errorCode + " occured with message : " + errorMessage);
            }
            @Override
            public void onUploadProgress(float percent, SpeedTestReport uploadReport) {
            }
        });
        // the name lookup and the probe are network calls: off the UI thread
        new Thread(new Runnable() {
            public void run() {
                boolean reachable = false;
                try {
                    // A host that does not resolve or answer within 5000 ms gets a 0 result and the
                    // chain moves on right away, without a download.
                    reachable = InetAddress.getByName(speedserver).isReachable(5000);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (reachable){
                    // Downloads the fixed file from port 183 of the probed host; the outcome
                    // arrives through the listener above.
                    speedTestSocket.startDownload(speedserver, 183, "/speedtest8.bin");
                }else{
                    runOnUiThread(noResult);
                }
            }
        }).start();
    }


    /**
     * Picks the fastest TV and VOD result, maps each speed to a suggested quality and offers to
     * save them in a dialog.
     */
    private void showResults() {
        // Index 0 and the lowest qualities are the defaults, kept when no result beats 0, for
        // example when every server gave 0.
        int fasterTvServer=0;
        float fasterTvServerMbps=0;
        int fasterVodServer=0;
        float fasterVodServerMbps=0;
        String sugResTv="240";
        String sugResVod="360";
        String resultmsg=getResources().getString(R.string.YourSpeedTestResults)+"<br>";
        for (int i = 0; i < ServerListTV.size(); i++) {
            resultmsg=resultmsg+"<br>"+ServerListTV.get(i).get("public_name")+": "+ServerListTV.get(i).get("result_string");
            // result_mbps is scaled by powers of 1024 to whatever unit fits, so 800000 bit/s gives
            // 781.3 with Kbps in result_string; skipping Kbps entries keeps such numbers from
            // beating a real megabit rate. On equal rates the earlier server stays chosen.
            if (Float.parseFloat(ServerListTV.get(i).get("result_mbps"))>fasterTvServerMbps){
                if (!ServerListTV.get(i).get("result_string").contains("Kbps")) {
                    fasterTvServer = i;
                    fasterTvServerMbps = Float.parseFloat(ServerListTV.get(i).get("result_mbps"));
                }
            }
        }
        for (int i = 0; i < ServerListVOD.size(); i++) {
            resultmsg=resultmsg+"<br>"+ServerListVOD.get(i).get("public_name")+": "+ServerListVOD.get(i).get("result_string");
            if (Float.parseFloat(ServerListVOD.get(i).get("result_mbps"))>fasterVodServerMbps){
                if (!ServerListVOD.get(i).get("result_string").contains("Kbps")) {
                    fasterVodServer = i;
                    fasterVodServerMbps = Float.parseFloat(ServerListVOD.get(i).get("result_mbps"));
                }
            }
        }
        // Thresholds rise in order, so the last one passed wins: a 5.0 TV rate passes 2 and 4 but
        // not 12 and gives 720.
        if (fasterTvServerMbps>2){
            sugResTv="480";
        }
        if (fasterTvServerMbps>4){
            sugResTv="720";
        }
        if (fasterTvServerMbps>12){
            sugResTv="1080";
        }

        // VOD needs twice the TV rate for each step: 5.0 gives 480 and 9.0 gives 720.
        if (fasterVodServerMbps>4){
            sugResVod="480";
        }
        if (fasterVodServerMbps>8){
            sugResVod="720";
        }
        if (fasterVodServerMbps>16){
            sugResVod="1080";
        }

        resultmsg=resultmsg+"<br><br>"+getResources().getString(R.string.Yoursuggestedsettings)+"<br><br>";
        // These lookups rely on both result lists being non-empty, which goSpeedTest checked
        // before the chain started.
        resultmsg=resultmsg+"Tv Server "+ServerListTV.get(fasterTvServer).get("public_name")+"<br>";
        resultmsg=resultmsg+"Vod Server "+ServerListVOD.get(fasterVodServer).get("public_name")+"<br>";
        resultmsg=resultmsg+"Tv Quality "+sugResTv+"<br>";
        resultmsg=resultmsg+"VOD Quality "+sugResVod+"<br>";
        resultmsg=resultmsg+"<br>"+getResources().getString(R.string.Doyouwanttosave);

        // Final copies are needed so the click listener below can capture them.
        final int finalFasterTvServer = fasterTvServer;
        final String finalSugResTv=sugResTv;
        final String finalSugResVod=sugResVod;
        final int finalFasterVodServer = fasterVodServer;

        // Converting to a plain string turns each br into a line break and drops the other markup
        // from the message.
        String dialogstr= Html.fromHtml("<font color='#ffffff'><b>"+resultmsg+"</font>").toString();
        final AlertDialog.Builder customBuilder = new AlertDialog.Builder(SpeedTestActivity.this);
        customBuilder.setMessage(dialogstr);

        // No has no listener: the dialog just closes and the activity stays open with its log.
        customBuilder.setNegativeButton(
                Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"),
                null);

        customBuilder.setPositiveButton(
                Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int min) {
                        // The saved values are the server ids from the value key, not names or
                        // hosts.
                        applySettings(ServerListTV.get(finalFasterTvServer).get("value"), ServerListVOD.get(finalFasterVodServer).get("value"), finalSugResTv, finalSugResVod);
                    }
                });
        final AlertDialog dialog = customBuilder.create();
        dialog.show();
        // Dialog buttons exist only after show(), so they are fetched and styled after it.
        final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);
        // Focus styling matches the start button: highlight when focused, dark otherwise.
        b1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                }else{
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        });
        b2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                }else{
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        });

        // The flag is cleared as soon as results are shown, so back and a new run work while the
        // dialog is open.
        testrunning=false;
    }

    /**
     * Sends the four chosen values as four separate requests in one background task, in order,
     * each with the user session; the responses are not read.
     */
    private void applySettings(final String tvserver, final String vodserver, final String tvres, final String vodres) {
        txtLog.setText("Saving Settings...");
        AsyncTask aTask = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/?set=1&s="+tvserver+"&user_loggedsession="+HomeActivity.userSession);
                // The logged URLs leave out the session parameter.
                Log.e("xml",HomeActivity.apiEntryPoint+"settings/?set=1&s="+tvserver);
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/?set=1&sv="+vodserver+"&user_loggedsession="+HomeActivity.userSession);
                Log.e("xml",HomeActivity.apiEntryPoint+"settings/?set=1&sv="+vodserver);
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/?set=1&q="+tvres+"&user_loggedsession="+HomeActivity.userSession);
                Log.e("xml",HomeActivity.apiEntryPoint+"settings/?set=1&q="+tvres);
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"settings/?set=1&qv="+vodres+"&user_loggedsession="+HomeActivity.userSession);
                Log.e("xml",HomeActivity.apiEntryPoint+"settings/?set=1&qv="+vodres);
                return null;
            }
            // The activity closes only after all four requests have returned.
            protected void onPostExecute(Object feed){
                super.onPostExecute(feed);
                testrunning=false;
                finish();
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * Scales a value by powers of 1024 and returns just the number with at most one decimal;
     * values of 0 or below give "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is the integer part of the base-1024 logarithm: 5000000 gives 2.22, so 2,
        // and 5000000/1048576 formats as 4.8.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // read back with Float.parseFloat: no grouping, and a point whatever the device's language
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(size/Math.pow(1024, digitGroups)) ;
    }
    /**
     * Same scaling as readableFileSize with a unit appended and the device locale's grouping and
     * decimal signs, so the text suits display rather than parsing: 1500000 gives 1.4 Mbps in a
     * locale with a decimal point.
     */
    public static String readableFileSizeWithMetric(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "Bps", "Kbps", "Mbps", "Gbps", "Tbps" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
