// Replacement for the STOMP client library's entry point: a STOMP client over a WebSocket to the given URL.
package ua.naiksoftware.stomp;

public class Stomp {
    public enum ConnectionProvider { OKHTTP }

    /**
     * The connectionProvider argument is ignored, so this stub always connects through OkHttp.
     */
    public static StompClient over(ConnectionProvider connectionProvider, String uri) {
        return new StompClient(uri);
    }
}
