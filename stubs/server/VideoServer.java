/*
 * Stand-in for the app's video server, which can't be had here (see README). It does the server's
 * real work on its own data folder: data/index.json lists the videos, data/files holds their files
 * and generated images, data/public the static files (cat.json, messages.json, category images,
 * filter images). A new data folder is seeded from a copy of stubs/server/seed, so tracked files
 * never change.
 *
 * Run from the project's root: java stubs/server/VideoServer.java [port] [data folder]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VideoServer {
    private final Path data;
    private final List<Map<String, Object>> videos;

    VideoServer(Path data) throws IOException {
        this.data = data;
        if (!Files.exists(data.resolve("index.json"))) {
            Path seed = Path.of("stubs", "server", "seed");
            try (Stream<Path> paths = Files.walk(seed)) {
                for (Path from : paths.collect(Collectors.toList())) {
                    Path to = data.resolve(seed.relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Files.createDirectories(data.resolve("files"));
        videos = new ArrayList<>();
        for (Object video : (List<?>) new Json(Files.readString(data.resolve("index.json"))).value()) {
            videos.add(castMap(video));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path data = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("java.io.tmpdir"), "statusvideo-server");
        VideoServer server = new VideoServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Video server on http://127.0.0.1:" + port + "/ with data in " + data);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String last = URLDecoder.decode(path[path.length - 1], StandardCharsets.UTF_8);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            String route = path.length > 1 && path[0].equals("api") ? path[1] : "";
            if (method.equals("GET") && route.equals("videos") && path.length == 2) {
                send(exchange, 200, Json.write(grouped()));
            } else if (method.equals("GET") && route.equals("videos") && path.length == 3) {
                send(exchange, 200, Json.write(page(query, path[2].equals("year"))));
            } else if (method.equals("PUT") && route.equals("videos")) {
                update(find(last), castMap(new Json(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).value()));
                send(exchange, 200, "{\"updated\":\"" + last + "\"}");
            } else if (method.equals("DELETE") && route.equals("videos")) {
                Map<String, Object> video = find(last);
                videos.remove(video);
                Files.deleteIfExists(data.resolve("files").resolve((String) video.get("videoPath")));
                Files.deleteIfExists(data.resolve("files").resolve(last));
                save();
                send(exchange, 200, "{\"deleted\":\"" + last + "\"}");
            } else if (method.equals("POST") && route.equals("upload-video")) {
                send(exchange, 200, Json.write(upload(exchange)));
            } else if (method.equals("POST") && route.equals("generate-image")) {
                generateImage(find(last));
                send(exchange, 200, "{\"image\":\"" + last + "\"}");
            } else if (method.equals("GET") && (route.equals("download-video") || route.equals("download-video_stream"))) {
                sendFile(exchange, data.resolve("files"), last);
            } else if (method.equals("GET") && !route.equals("")) {
                throw new HttpError(404, "no such call");
            } else if (method.equals("GET")) {
                sendFile(exchange, data.resolve("public"), String.join("/", path));
            } else {
                throw new HttpError(405, "method not allowed");
            }
        } catch (HttpError e) {
            send(exchange, e.status, "{\"error\":\"" + e.getMessage() + "\"}");
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    /** Every video by its category, the categories in name order, each list by sort number. */
    private Map<String, Object> grouped() {
        Map<String, Object> groups = new TreeMap<>();
        for (Map<String, Object> video : sorted(videos)) {
            castList(groups.computeIfAbsent((String) video.get("category"), k -> new ArrayList<>())).add(video);
        }
        return groups;
    }

    /** One page of the videos of that language, category and decade; an empty filter is none. */
    private List<Object> page(Map<String, String> query, boolean byYear) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "30"));
        double year = byYear ? Double.parseDouble(query.get("year")) : 0;
        List<Object> matching = new ArrayList<>();
        for (Map<String, Object> video : sorted(videos)) {
            double videoYear = ((Number) video.get("year")).doubleValue();
            if (matches(query.get("language"), video.get("language")) && matches(query.get("category"), video.get("category"))
                    && (!byYear || (videoYear >= year && videoYear < year + 10))) {
                matching.add(video);
            }
        }
        return matching.subList(Math.min(page * size, matching.size()), Math.min((page + 1) * size, matching.size()));
    }

    private static boolean matches(String filter, Object value) {
        return filter == null || filter.isEmpty() || filter.equalsIgnoreCase(String.valueOf(value));
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> videos) {
        List<Map<String, Object>> list = new ArrayList<>(videos);
        list.sort(Comparator.comparingDouble(v -> ((Number) v.get("sortNo")).doubleValue()));
        return list;
    }

    private Map<String, Object> find(String id) throws HttpError {
        for (Map<String, Object> video : videos) {
            if (video.get("id").equals(id)) {
                return video;
            }
        }
        throw new HttpError(404, "no video " + id);
    }

    private void update(Map<String, Object> video, Map<String, Object> changes) throws IOException {
        for (String key : new String[]{"category", "language", "sortNo", "year"}) {
            if (changes.get(key) != null) {
                video.put(key, changes.get(key));
            }
        }
        if (changes.get("tags") != null) {
            video.put("tags", cleanTags(castList(changes.get("tags"))));
        }
        save();
    }

    private static List<Object> cleanTags(List<?> tags) {
        List<Object> clean = new ArrayList<>();
        for (Object tag : tags) {
            if (tag != null && !tag.toString().trim().isEmpty()) {
                clean.add(tag.toString().trim());
            }
        }
        return clean;
    }

    /** Stores the uploaded file and lists it with the form's tags (comma form), category and so on. */
    private Map<String, Object> upload(HttpExchange exchange) throws IOException, HttpError {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new HttpError(400, "not multipart");
        }
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = multipart(exchange.getRequestBody().readAllBytes(),
                type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), parts);
        for (String name : new String[]{"tags", "category", "language", "sortNo", "year", "file"}) {
            if (!parts.containsKey(name)) {
                throw new HttpError(400, "missing part " + name);
            }
        }
        String id = UUID.randomUUID().toString().substring(0, 8);
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".mp4";
        Files.write(data.resolve("files").resolve(id + extension), parts.get("file"));
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("id", id);
        video.put("videoPath", id + extension);
        video.put("fileName", fileName);
        video.put("tags", cleanTags(List.of(text(parts, "tags").split(","))));
        video.put("category", text(parts, "category"));
        video.put("language", text(parts, "language"));
        video.put("sortNo", Double.parseDouble(text(parts, "sortNo")));
        video.put("year", Double.parseDouble(text(parts, "year")));
        videos.add(video);
        save();
        return video;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.get(name), StandardCharsets.UTF_8).trim();
    }

    /** Splits a multipart body into its parts by name; returns the file part's file name. */
    private static String multipart(byte[] body, String boundary, Map<String, byte[]> parts) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String fileName = "";
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(part.substring(0, headerEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (name != null) {
                parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                if (attribute(headers, "filename") != null) {
                    fileName = attribute(headers, "filename");
                }
            }
        }
        return fileName;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    /** A frame of the video, stored under the video's id, where download-video/{id} serves it. */
    private void generateImage(Map<String, Object> video) throws IOException, HttpError {
        Path files = data.resolve("files");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i",
                files.resolve((String) video.get("videoPath")).toString(), "-frames:v", "1", "-f", "image2",
                "-c:v", "mjpeg", files.resolve((String) video.get("id")).toString()).inheritIO().start();
        try {
            if (ffmpeg.waitFor() != 0) {
                throw new HttpError(500, "no frame could be taken");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void save() throws IOException {
        Files.writeString(data.resolve("index.json"), Json.write(videos));
    }

    private static void sendFile(HttpExchange exchange, Path folder, String name) throws IOException, HttpError {
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            throw new HttpError(404, "no file " + name);
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json" : "image/jpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object value) {
        return (List<Object>) value;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    private static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++;
                    map.put(key, value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    sb.append(ch);
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") ? Boolean.TRUE
                    : word.equals("false") ? Boolean.FALSE : (Object) Double.parseDouble(word);
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                return ((Map<?, ?>) value).entrySet().stream()
                        .map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            } else if (value instanceof List) {
                return ((List<?>) value).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            } else if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
