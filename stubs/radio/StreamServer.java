// Stand-in for the stations' stream server, which can't be reached from here. GET /stream/N sends
// a WAV header and then a tone (higher for each N), chunked and without end, paced like a live
// 8 kHz 8-bit mono station; GET /logo/N sends a small plain PNG. Run it with
// `java stubs/radio/StreamServer.java [port]` (8000 by default, the port the stations name), or
// start it in-process with start(0) for a free port.
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StreamServer {
    static final int RATE = 8000;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("stream server on http://localhost:" + server.getAddress().getPort() + "/stream/1");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream/", StreamServer::stream);
        server.createContext("/logo/", StreamServer::logo);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static int station(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
    }

    static void stream(HttpExchange exchange) throws IOException {
        int hz = 220 * (1 + station(exchange));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A live stream has no length: both sizes say "as much as follows".
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(-1);
        byte[] tenth = new byte[RATE / 10];
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            for (long n = 0; ; ) {
                for (int i = 0; i < tenth.length; i++, n++)
                    tenth[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hz * n / RATE));
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    static void logo(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(station(exchange) / 5f, 0.7f, 0.8f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
