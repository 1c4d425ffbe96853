/*
 * Hosts the bundled index.html in a WebView and exposes the activity itself to the page's
 * JavaScript as IxbeRel. Its single call method takes a method name plus JSON text, sends it on to
 * TransportManager or RecordingService, and wraps the outcome in a JSON envelope. Permission
 * requests are fired at creation and do not wait for the user's answer before the page loads.
 */
package ru.ixberel.lab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Shows the bundled page and gives it one JavaScript bridge, IxbeRel, to the adapter and the
 * recorder.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S) and POST_NOTIFICATIONS
        // only from API 33 (TIRAMISU), so older devices request nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS
            }, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        // The activity itself is the bridge object, so only its @JavascriptInterface method call
        // is reachable from the page; it is registered before loadUrl so the page sees it on its
        // first load.
        view.addJavascriptInterface(this, "IxbeRel");
        view.loadUrl("file:///android_asset/index.html");
        setContentView(view);
    }

    /**
     * Takes the request as JSON text and answers {"ok":true,"result":...} or
     * {"ok":false,"error":...} with the exception's own message.
     */
    @JavascriptInterface
    public String call(String method, String request) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(request);
            // JSONObject.NULL rather than Java null keeps the "result" key in the answer, because
            // put with null removes the key; disconnect and both recording methods therefore
            // answer a result that prints as "null".
            Object result = JSONObject.NULL;
            // An absent session is passed on as null, not as an empty string.
            String session = body.optString("session", null);
            switch (method) {
                case "connect": result = TransportManager.connect(this, body); break;
                // The same 8000 ms timeout the recorder uses.
                case "command": result = TransportManager.command(body.getString("command"), session, 8000); break;
                case "disconnect": TransportManager.disconnect(session); break;
                case "startRecording":
                    // The session goes to the service as an extra, and the page gets its answer at
                    // once, before the service has run.
                    startForegroundService(new Intent(this, RecordingService.class).putExtra("session", session));
                    break;
                case "stopRecording":
                    // Stopping is sent as the "stop" action through startService rather than by
                    // stopping the service directly.
                    startService(new Intent(this, RecordingService.class).setAction("stop"));
                    break;
                case "status": result = RecordingService.status(this); break;
                case "list": result = RecordingService.list(this); break;
                case "read": result = RecordingService.read(this, body); break;
                // The unknown-method error lands in the catch below and comes back as ok:false.
                default: throw new IllegalArgumentException("Неизвестный метод " + method);
            }
            answer.put("ok", true).put("result", result);
        } catch (Exception error) {
            try {
                answer.put("ok", false).put("error", String.valueOf(error.getMessage()));
            } catch (Exception ignored) {}
        }
        return answer.toString();
    }
}
