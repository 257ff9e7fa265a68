// Replacement for the STOMP client library's StompClient: STOMP 1.2 over an OkHttp WebSocket, with RxJava 2
// streams. OPENED comes once the broker's CONNECTED frame has arrived; a failed connection gives ERROR, a closed
// one CLOSED, each once; disconnect() gives CLOSED before it returns. Subscribing to topic() sends SUBSCRIBE,
// disposing it sends UNSUBSCRIBE.
package ua.naiksoftware.stomp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String uri;
    private final FlowableProcessor<LifecycleEvent> lifecycle = PublishProcessor.<LifecycleEvent>create().toSerialized();
    private final Map<String, FlowableEmitter<StompMessage>> subscribers = new ConcurrentHashMap<>();
    private final AtomicInteger subscriptionIds = new AtomicInteger();
    private int clientHeartbeat;
    private int serverHeartbeat;
    private WebSocket webSocket;
    private Disposable heartbeat;
    private volatile boolean connected;
    private boolean finished;

    StompClient(String uri) {
        this.uri = uri;
    }

    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void connect() {
        if (webSocket != null) return;
        Request request = new Request.Builder().url(uri).header("Sec-WebSocket-Protocol", "v12.stomp").build();
        webSocket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                socket.send(frame("CONNECT", "accept-version", "1.2", "host", request.url().host(),
                        "heart-beat", clientHeartbeat + "," + serverHeartbeat));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                for (String part : text.split("\0")) {
                    // Bare end-of-lines between frames are the broker's heart-beats.
                    String frame = part.replaceFirst("^[\r\n]+", "");
                    if (!frame.isEmpty()) handle(StompMessage.from(frame));
                }
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                onMessage(socket, bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                finish(null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                finish(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    private void handle(StompMessage message) {
        switch (message.getStompCommand()) {
            case "CONNECTED":
                startHeartbeat(message.findHeader("heart-beat"));
                connected = true;
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null));
                break;
            case "MESSAGE":
                FlowableEmitter<StompMessage> subscriber = subscribers.get(message.findHeader("subscription"));
                if (subscriber != null) subscriber.onNext(message);
                break;
            case "ERROR":
                String reason = message.findHeader("message");
                finish(new Exception("STOMP ERROR: " + (reason != null ? reason : message.getPayload())));
                webSocket.cancel();
                break;
            default:
                break;
        }
    }

    /** Client heart-beats every max(asked, what the broker wants) ms, none when either side says 0. */
    private synchronized void startHeartbeat(String brokerHeartbeat) {
        String[] values = brokerHeartbeat == null ? new String[0] : brokerHeartbeat.split(",");
        // Only the broker's second heart-beat value is read, and the broker's own heart-beats are
        // never timed. So unlike the library's StompClient, which reports a missed server
        // heart-beat as a lifecycle event, this stub never notices a silent broker.
        int brokerWants = values.length == 2 ? Integer.parseInt(values[1].trim()) : 0;
        if (clientHeartbeat <= 0 || brokerWants <= 0) return;
        int interval = Math.max(clientHeartbeat, brokerWants);
        heartbeat = Flowable.interval(interval, interval, TimeUnit.MILLISECONDS).subscribe(tick -> send("\n"));
    }

    private void finish(Exception error) {
        synchronized (this) {
            if (finished) return;
            finished = true;
            connected = false;
            if (heartbeat != null) heartbeat.dispose();
        }
        lifecycle.onNext(new LifecycleEvent(error == null ? LifecycleEvent.Type.CLOSED : LifecycleEvent.Type.ERROR, error));
    }

    public Flowable<StompMessage> topic(String destination) {
        return Flowable.create(emitter -> {
            String id = String.valueOf(subscriptionIds.incrementAndGet());
            subscribers.put(id, emitter);
            send(frame("SUBSCRIBE", "id", id, "destination", destination, "ack", "auto"));
            emitter.setCancellable(() -> {
                if (subscribers.remove(id) != null && connected) send(frame("UNSUBSCRIBE", "id", id));
            });
        }, BackpressureStrategy.BUFFER);
    }

    public void disconnect() {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
        }
        if (socket == null) return;
        if (connected) socket.send(frame("DISCONNECT"));
        socket.close(1000, null);
        finish(null);
    }

    private synchronized void send(String frame) {
        if (webSocket != null) webSocket.send(frame);
    }

    private static String frame(String command, String... headers) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new StompMessage(command, map, null).compile();
    }
}
