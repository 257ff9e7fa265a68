// Stand-in for a network receipt printer (a device): a TCP server on 127.0.0.1 that prints one line for each
// ESC/POS command it receives and writes each raster image as a PNG into a folder.
// Start: java -cp target/classes standin.NetworkPrinter <port> <folder>
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class NetworkPrinter implements Closeable {
    private final ServerSocket server;
    private final File folder;
    private final List<String> received = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger images = new AtomicInteger();

    public NetworkPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "printer-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        NetworkPrinter printer = new NetworkPrinter(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "prints"));
        System.out.println("Printer listening on 127.0.0.1:" + printer.getPort() + ", images into " + printer.folder);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every line printed so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private synchronized void print(String line) {
        received.add(line);
        System.out.println("[printer " + getPort() + "] " + line);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "printer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (Socket socket = client; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            int b;
            while ((b = in.read()) != -1) {
                if (b >= 0x20 || b == '\t') {
                    text.write(b);
                } else if (b == '\n') {
                    print(text.size() > 0 ? "text: " + text.toString(StandardCharsets.UTF_8) : "feed");
                    text.reset();
                } else if (b != '\r') {
                    flushText(text);
                    command(b, in);
                }
            }
        } catch (IOException e) {
            print("connection error: " + e.getMessage());
        } finally {
            flushText(text);
            clients.remove(client);
        }
    }

    private void flushText(ByteArrayOutputStream text) {
        if (text.size() > 0) print("text: " + text.toString(StandardCharsets.UTF_8));
        text.reset();
    }

    private void command(int b, DataInputStream in) throws IOException {
        int c = in.readUnsignedByte();
        if (b == 0x1B && c == '@') {
            print("reset");
        } else if (b == 0x1B && c == 'B') {
            print("buzzer " + in.readUnsignedByte() + " times, " + in.readUnsignedByte() + " x 50 ms");
        } else if (b == 0x1B && c == 'p') {
            print("cash drawer pulse, pin " + in.readUnsignedByte() + ", " + in.readUnsignedByte() * 2 + " ms on, " + in.readUnsignedByte() * 2 + " ms off");
        } else if (b == 0x1D && c == 'V') {
            int m = in.readUnsignedByte();
            if (m >= 65) in.readUnsignedByte();
            print(m % 2 == 0 ? "cut" : "cut (partial)");
        } else if (b == 0x1D && c == 'v' && in.readUnsignedByte() == '0') {
            raster(in);
        } else if (b == 0x10 && c == 0x04) {
            // A real ESC/POS printer answers DLE EOT with a status byte; this one only logs the
            // request and sends nothing back.
            print("status request " + in.readUnsignedByte());
        } else {
            print(String.format("unknown command 0x%02X 0x%02X", b, c));
        }
    }

    /** GS v 0 m xL xH yL yH, then xL + 256 xH bytes for each of the yL + 256 yH rows, one bit a pixel. */
    private void raster(DataInputStream in) throws IOException {
        // The mode byte m, which on a printer selects double width, double height or both, is read
        // and ignored, so the PNG always has the image's own size.
        in.readUnsignedByte();
        int bytesByLine = in.readUnsignedByte() + 256 * in.readUnsignedByte();
        int height = in.readUnsignedByte() + 256 * in.readUnsignedByte();
        byte[] data = new byte[bytesByLine * height];
        in.readFully(data);
        int width = bytesByLine * 8;
        String name = "none";
        if (width > 0 && height > 0) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean dark = (data[y * bytesByLine + x / 8] & (0x80 >> (x % 8))) != 0;
                    image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
                }
            }
            File file = new File(folder, "raster-" + getPort() + "-" + images.incrementAndGet() + ".png");
            ImageIO.write(image, "png", file);
            name = file.getPath();
        }
        print("raster image " + width + "x" + height + " -> " + name);
    }
}
