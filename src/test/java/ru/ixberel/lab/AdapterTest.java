/*
 * Drives the bridge's connect, command and disconnect methods against a WifiAdapter server on
 * loopback and a Robolectric-shadowed Bluetooth device. Each test checks the exact reply or error
 * text the page would receive: refused hosts, ports, transports and commands, and the
 * ended-session message once a session has been disconnected, replaced by a newer connect, or
 * timed out.
 */
package ru.ixberel.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

public class AdapterTest extends BridgeTest {
    /**
     * A fixed address, so that getRemoteDevice in the test and the connect request name the same
     * device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void wifiConnectCommandDisconnect() throws Exception {
        String session = connectWifi(adapter.port());
        String reply = command("010C", session);
        // WifiAdapter answers 010C with its mode plus 0x40, so 0x01 + 0x40 gives "41", then "0C"
        // and two counter bytes; the reply still carries the trailing "\r\r>" prompt.
        assertTrue(reply, reply.startsWith("41 0C ") && reply.endsWith(">"));
        // Disconnect answers JSONObject.NULL, whose text is "null".
        assertEquals("null", answer("disconnect", "{\"session\":\"" + session + "\"}"));
        assertEquals("Этот сеанс адаптера завершён", command("010C", session));
    }

    @Test
    public void classicConnectAndCommand() throws Exception {
        BluetoothAdapter bluetooth =
            ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String request = "{\"transport\":\"classic\",\"address\":\"" + ADDRESS + "\"}";
        // The checks come in order: Bluetooth must be enabled before bonding is checked, so each
        // precondition is met in turn before the next error appears.
        assertEquals("Включите Bluetooth", answer("connect", request));
        shadowOf(bluetooth).setEnabled(true);
        assertEquals("Сначала выполните сопряжение в настройках Android", answer("connect", request));
        BluetoothDevice device = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The test reads and feeds this socket's shadow streams below.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        String session = call("connect", request).getJSONObject("result").getString("session");
        // The adapter answers once the command has arrived.
        CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
            try {
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                StringBuilder text = new StringBuilder();
                // Bytes are read up to the '\r' terminator, which is not kept, so the text holds
                // only the command as sent.
                for (int value; (value = sink.read()) != '\r'; ) text.append((char) value);
                // The reply is written only after the whole command has been read, as a real
                // adapter would answer.
                shadowOf(socket).getInputStreamFeeder().write("ELM327 v1.5\r\r>".getBytes(StandardCharsets.US_ASCII));
                return text.toString();
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        });
        assertEquals("ELM327 v1.5\r\r>", command("atz", session));
        assertEquals("ATZ", received.get());
        // Clears the static shadow state so that the bonded device does not carry over into other
        // tests.
        ShadowBluetoothDevice.reset();
    }

    @Test
    public void refusesWhatIsNotLocalOrKnown() throws Exception {
        // A host name is refused, then a public address, then port 0, and each of these is refused
        // before any connection is made.
        assertEquals("Укажите локальный IPv4-адрес адаптера",
            answer("connect", "{\"transport\":\"wifi\",\"host\":\"adapter.local\"}"));
        assertEquals("Разрешена только локальная сеть",
            answer("connect", "{\"transport\":\"wifi\",\"host\":\"8.8.8.8\"}"));
        assertEquals("Неверный порт",
            answer("connect", "{\"transport\":\"wifi\",\"host\":\"127.0.0.1\",\"port\":0}"));
        assertEquals("Нативный BLE и USB пока не заявлены; выберите Classic или Wi-Fi",
            answer("connect", "{\"transport\":\"ble\"}"));
        String session = connectWifi(adapter.port());
        assertEquals("Разрешено только чтение показателей и кодов", command("0400", session));
        // "\\r" in the Java source becomes \r in the JSON, which parses to a real carriage return,
        // so the request holds two commands.
        assertEquals("Нужна одна команда", command("010C\\r0400", session));
    }

    @Test
    public void aNewConnectionEndsTheOldSession() throws Exception {
        String first = connectWifi(adapter.port());
        // Only the side effect matters here; the new session is not used.
        connectWifi(adapter.port());
        assertEquals("Этот сеанс адаптера завершён", command("010C", first));
    }

    @Test
    public void anAdapterThatDoesNotAnswerIsDisconnected() throws Exception {
        // This server socket accepts connections but never reads or replies, so the command waits
        // until its timeout; port 0 picks a free port.
        try (ServerSocket silent = new ServerSocket(0)) {
            String session = connectWifi(silent.getLocalPort());
            CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
                try {
                    return command("010C", session);
                } catch (Exception error) {
                    throw new RuntimeException(error);
                }
            });
            while (!reply.isDone()) {
                // The 8000 ms command limit is checked against the shadowed clock, so each
                // 9-second step passes it, and the sleep gives the waiting thread time to notice.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
                Thread.sleep(50);
            }
            assertEquals("Адаптер не ответил. Подключитесь заново", reply.get());
            assertEquals("Этот сеанс адаптера завершён", command("010C", session));
        }
    }
}
