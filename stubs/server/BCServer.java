// Stand-in for the company's server, for running and testing BC View on this machine. It serves a
// folder: the list of its files (names relative to the folder, with the Base64 MD5 of each), each
// file's bytes, and the folder's level-order file, which the list leaves out. As a stand-in for a
// licence server it refuses every install key and every install check.
// Run: java stubs/server/BCServer.java FOLDER [PORT]   (port 8080 by default)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BCServer {
    public static final String LEVEL_ORDER = "levelorder.txt";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler refuse = exchange -> send(exchange, "{\"status\":\"invalid\"}".getBytes());
        server.createContext("/install", refuse);
        server.createContext("/check", refuse);
        server.createContext("/list", exchange -> {
            StringBuilder list = new StringBuilder();
            files(folder).forEach((name, hash) -> list.append(name).append('\t').append(hash).append('\n'));
            send(exchange, list.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/file", exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*name=", ""), StandardCharsets.UTF_8);
            File file = new File(folder, name);
            send(exchange, file.isFile() && !name.contains("..") ? Files.readAllBytes(file.toPath()) : null);
        });
        server.createContext("/levels", exchange -> {
            File levelOrder = new File(folder, LEVEL_ORDER);
            send(exchange, levelOrder.exists() ? Files.readAllBytes(levelOrder.toPath()) : null);
        });
        server.start();
        return server;
    }

    // The folder's files in name order, each with its hash.
    public static LinkedHashMap<String, String> files(File folder) throws IOException {
        Path root = folder.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        LinkedHashMap<String, String> files = new LinkedHashMap<>();
        for (Path path : paths) {
            String name = root.relativize(path).toString().replace(File.separatorChar, '/');
            if (!name.equals(LEVEL_ORDER))
                files.put(name, Base64.getEncoder().encodeToString(md5.digest(Files.readAllBytes(path))));
        }
        return files;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(new File(args[0]), port);
        System.out.println("BC View server stand-in: serving " + args[0] + " on http://127.0.0.1:" + port + "/");
    }
}
