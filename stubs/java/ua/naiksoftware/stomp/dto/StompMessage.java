// Replacement for the STOMP client library's StompMessage: one STOMP 1.2 frame, built and parsed as text.
package ua.naiksoftware.stomp.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class StompMessage {
    private final String command;
    private final Map<String, String> headers;
    private final String payload;

    /**
     * This stub takes its headers as a Map, whereas the library's constructor takes a List of
     * StompHeader.
     */
    public StompMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getStompCommand() {
        return command;
    }

    public String findHeader(String name) {
        return headers.get(name);
    }

    public String getPayload() {
        return payload;
    }

    /** The frame: command, escaped headers, a blank line, the body and NUL (CONNECT's headers are not escaped). */
    public String compile() {
        StringBuilder frame = new StringBuilder(command).append('\n');
        boolean escape = !command.equals("CONNECT");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(escape ? escapeHeader(header.getKey()) : header.getKey()).append(':')
                    .append(escape ? escapeHeader(header.getValue()) : header.getValue()).append('\n');
        }
        return frame.append('\n').append(payload == null ? "" : payload).append('\0').toString();
    }

    public static StompMessage from(String frame) {
        String[] parts = frame.split("\r?\n\r?\n", 2);
        String[] lines = parts[0].split("\r?\n");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // The first of repeated headers counts.
            if (colon > 0) headers.putIfAbsent(unescapeHeader(lines[i].substring(0, colon)), unescapeHeader(lines[i].substring(colon + 1)));
        }
        return new StompMessage(lines[0], headers, parts.length > 1 ? parts[1] : "");
    }

    private static String escapeHeader(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescapeHeader(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 'c' ? ':' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
