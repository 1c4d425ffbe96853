/*
 * Owns the single adapter connection, over Bluetooth RFCOMM or a local-network TCP socket, and
 * exchanges text commands over it. connect replaces any existing connection and returns a new
 * session token; callers pass that token to matches, command and disconnect, so work tied to an
 * older connection fails instead of touching a newer one. The state lock guards publishing and
 * clearing the connection fields, while the commands lock keeps one request and reply in flight at
 * a time. command accepts only strings in the SAFE allow-list and reads the reply up to the
 * adapter's '>' prompt.
 */
package ru.ixberel.lab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class TransportManager {
    /**
     * Guards swapping connection, streams and session together; held only briefly, never across
     * I/O.
     */
    private static final Object state = new Object();
    /**
     * Serialises command exchanges so replies on the shared streams never interleave.
     */
    private static final Object commands = new Object();
    private static volatile Closeable connection;
    private static volatile InputStream input;
    private static volatile OutputStream output;
    /**
     * Random token for the current connection; null whenever nothing is connected.
     */
    private static volatile String session;

    /**
     * Allow-list of normalized commands; anything else is refused before it reaches the adapter.
     */
    static final Set<String> SAFE = new HashSet<>(Arrays.asList(
        "ATZ","ATI","ATE0","ATL0","ATH0","ATH1","ATSP0","ATDP","ATDPN","ATCAF1",
        "0100","0120","0140","0160","0101","03","07","0A","0902",
        "010C","010D","0104","0105","010B","0111","0146","015E",
        "020000","022000","024000","026000",
        "020200","020C00","020D00","020400","020500","020B00","021100","024600","025E00"
    ));

    /**
     * Opens the chosen transport outside any lock, then publishes it under state with a fresh
     * session; if opening fails, nothing is connected, because the old connection was already
     * dropped.
     */
    static JSONObject connect(Context context, JSONObject request) throws Exception {
        // Passing null closes whatever session is current.
        disconnect(null);
        String transport = request.optString("transport", "classic");
        Closeable nextConnection;
        InputStream nextInput;
        OutputStream nextOutput;
        if ("classic".equals(transport)) {
            BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Включите Bluetooth");
            BluetoothDevice device = adapter.getRemoteDevice(request.getString("address"));
            // Only already paired devices are accepted; pairing is left to the system settings.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new IOException("Сначала выполните сопряжение в настройках Android");
            }
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            );
            nextConnection = socket;
            // Closes the socket if connect() hangs for too long.
            ScheduledExecutorService timeout = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timer = timeout.schedule(() -> {
                try { socket.close(); } catch (Exception ignored) {}
            }, 10, TimeUnit.SECONDS);
            try {
                socket.connect();
            } catch (Exception error) {
                // The watchdog may already have closed the socket, and a second close is harmless.
                socket.close();
                throw error;
            } finally {
                // Runs on success and failure alike, so the watchdog cannot close a connection
                // that has just succeeded.
                timer.cancel(false);
                timeout.shutdownNow();
            }
            nextInput = socket.getInputStream();
            nextOutput = socket.getOutputStream();
        } else if ("wifi".equals(transport)) {
            String host = request.getString("host");
            if (!host.matches("[0-9.]{7,15}")) throw new IOException("Укажите локальный IPv4-адрес адаптера");
            InetAddress address = InetAddress.getByName(host);
            // Allows only loopback, private (10/8, 172.16/12, 192.168/16) and link-local
            // addresses.
            if (!address.isLoopbackAddress() && !address.isSiteLocalAddress() && !address.isLinkLocalAddress()) {
                throw new IOException("Разрешена только локальная сеть");
            }
            // The port defaults to 35000; the connect attempt times out after 8000 ms.
            int port = request.optInt("port", 35000);
            if (port < 1 || port > 65535) throw new IOException("Неверный порт");
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, port), 8000);
            } catch (Exception error) {
                socket.close();
                throw error;
            }
            nextConnection = socket;
            nextInput = socket.getInputStream();
            nextOutput = socket.getOutputStream();
        } else {
            throw new IOException("Нативный BLE и USB пока не заявлены; выберите Classic или Wi-Fi");
        }
        // Publishing under state makes the new streams and session appear together to disconnect.
        synchronized (state) {
            connection = nextConnection; input = nextInput; output = nextOutput;
            session = UUID.randomUUID().toString();
            JSONObject result = new JSONObject();
            result.put("session", session); result.put("transport", transport);
            return result;
        }
    }

    /**
     * Reads without locking; a caller's token stops matching once disconnect or another connect
     * replaces the session.
     */
    static boolean matches(String value) {
        return session != null && session.equals(value) && connection != null;
    }

    /**
     * Sends one allow-listed command and returns the raw reply text, including the trailing '>'.
     */
    static String command(String command, String expectedSession, int timeoutMs) throws Exception {
        if (command == null || command.length() > 32 || command.contains("\r") || command.contains("\n")) {
            throw new IOException("Нужна одна команда");
        }
        // Case and spaces are normalized before the allow-list check, so "01 0c" is sent as
        // "010C".
        String normalized = command.toUpperCase(Locale.ROOT).replace(" ", "").trim();
        if (!SAFE.contains(normalized)) {
            throw new IOException("Разрешено только чтение показателей и кодов");
        }
        synchronized (commands) {
            if (!matches(expectedSession)) throw new IOException("Этот сеанс адаптера завершён");
            InputStream source = input;
            OutputStream target = output;
            while (source.available() > 0) source.read();
            target.write((normalized + "\r").getBytes(StandardCharsets.US_ASCII));
            target.flush();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The timeout is clamped to 100..30000 ms, so 8000 stays 8000 and 0 becomes 100.
            long deadline = SystemClock.elapsedRealtime() + Math.max(100, Math.min(30000, timeoutMs));
            while (SystemClock.elapsedRealtime() < deadline) {
                // Checked on every pass, so a disconnect from another thread ends the wait within
                // about one 10 ms poll.
                if (!matches(expectedSession)) throw new IOException("Запрос отменён");
                // Polls available() instead of blocking in read(), so the deadline and session
                // checks keep running.
                if (source.available() <= 0) { Thread.sleep(10); continue; }
                int value = source.read();
                if (value < 0) throw new IOException("Адаптер отключён");
                buffer.write(value);
                if (buffer.size() > 65536) throw new IOException("Ответ слишком велик");
                if (value == '>') return buffer.toString("US-ASCII");
            }
            // After a silent adapter the session is dropped, so the caller must reconnect.
            disconnect(expectedSession);
            throw new IOException("Адаптер не ответил. Подключитесь заново");
        }
    }

    /**
     * With a token, only that session is closed, so a stale caller can't cut a newer connection;
     * with null, whatever is current is closed. The close runs outside the lock, so a slow close
     * doesn't hold up other threads.
     */
    static void disconnect(String expectedSession) {
        Closeable oldConnection;
        synchronized (state) {
            if (expectedSession != null && !expectedSession.equals(session)) return;
            oldConnection = connection;
            connection = null; input = null; output = null; session = null;
        }
        if (oldConnection != null) {
            try { oldConnection.close(); } catch (Exception ignored) {}
        }
    }
}
