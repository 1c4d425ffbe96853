/*
 * Base for the bridge tests. Before each test it builds MainActivity through Robolectric, takes
 * its WebView and the object registered as IxbeRel, and starts a WifiAdapter on a free loopback
 * port; after each test it disconnects transport sessions and closes that server. The helpers send
 * JSON text through bridge.call and read the envelope.
 */
package ru.ixberel.lab;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WifiAdapter;

/**
 * Opens the real MainActivity and calls its JavaScript bridge the way the page does, with the
 * Wi-Fi adapter stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    MainActivity activity;
    WebView view;
    MainActivity bridge;
    WifiAdapter adapter;

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView in MainActivity makes the WebView the first child of
        // android.R.id.content.
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity) shadowOf(view).getJavascriptInterface("IxbeRel");
        adapter = new WifiAdapter(0);
    }

    @After
    public void close() throws Exception {
        // The transport is closed first, then the server it talked to.
        TransportManager.disconnect(null);
        adapter.close();
    }

    JSONObject call(String method, String request) throws Exception {
        return new JSONObject(bridge.call(method, request));
    }

    /**
     * The result as text, or the error message.
     */
    String answer(String method, String request) throws Exception {
        JSONObject answer = call(method, request);
        // On ok the result's text is returned, so JSONObject.NULL gives "null"; otherwise the
        // error message is returned.
        return answer.getBoolean("ok") ? answer.get("result").toString() : answer.getString("error");
    }

    String connectWifi(int port) throws Exception {
        return call("connect", "{\"transport\":\"wifi\",\"host\":\"127.0.0.1\",\"port\":" + port + "}")
            .getJSONObject("result").getString("session");
    }

    String command(String command, String session) throws Exception {
        return answer("command", "{\"command\":\"" + command + "\",\"session\":\"" + session + "\"}");
    }
}
