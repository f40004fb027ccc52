/*
 * Stand-in for the news feed server (news.example), which cannot be had here. It is a small HTTP
 * server that answers GET /newsfeed/<lang>/today.zip with a zip packed on each request from the
 * alert.png and news.txt in a folder, as the Console reads them. The program reaches it through
 * the JVM's http.proxyHost/http.proxyPort pointed at this machine.
 *
 * Run: java stubs/NewsFeedServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NewsFeedServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/newsfeed/", exchange -> {
            if (exchange.getRequestURI().getPath().matches("/newsfeed/(en|cht|chs)/today\\.zip")) {
                reply(exchange, 200, pack(folder));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("news feed on port " + server.getAddress().getPort());
    }

    static byte[] pack(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"alert.png", "news.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(folder, name).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
