/*
 * STAND-IN for the obvefen forms server, which can't be had here: a small HTTP/1.1 listener on
 * 127.0.0.1, one request per connection. (The JDK's HttpServer rewrites header names, e.g.
 * "Set-cookie", which the client's cookie handling does not read.)
 */
package formsserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {

    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** Header names compare without regard to case, and keep the case they were given in. */
    public static class Headers {
        private final Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        private final List<String[]> ordered = new ArrayList<String[]>();

        public String getFirst(String name) {
            List<String> values = map.get(name);
            return values == null ? null : values.get(0);
        }

        public List<String> get(String name) {
            return map.get(name);
        }

        public void add(String name, String value) {
            map.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            ordered.add(new String[] { name, value });
        }

        public void set(String name, String value) {
            map.remove(name);
            ordered.removeIf(h -> h[0].equalsIgnoreCase(name));
            add(name, value);
        }
    }

    public static class Exchange {
        private final Socket socket;
        private String method;
        private URI uri;
        private final Headers requestHeaders = new Headers(), responseHeaders = new Headers();
        private byte[] body;

        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            method = line[0];
            uri = URI.create(line[1]);
            String header;
            while (!(header = readLine(in)).isEmpty()) {
                int colon = header.indexOf(':');
                requestHeaders.add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if ("chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int size;
                while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    out.write(in.readNBytes(size));
                    readLine(in);
                }
                readLine(in);
                body = out.toByteArray();
            } else {
                String length = requestHeaders.getFirst("Content-Length");
                body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        public String getRequestMethod() {
            return method;
        }

        public URI getRequestURI() {
            return uri;
        }

        public Headers getRequestHeaders() {
            return requestHeaders;
        }

        public Headers getResponseHeaders() {
            return responseHeaders;
        }

        public byte[] getRequestBody() {
            return body;
        }

        public void send(int status, byte[] content) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(status < 400 ? "OK" : "Error")
                    .append("\r\nContent-Length: ").append(content.length).append("\r\nConnection: close\r\n");
            for (String[] h : responseHeaders.ordered) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public Http(int port, Handler handler) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    pool.execute(() -> {
                        try {
                            handler.handle(new Exchange(socket));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // already closed
                            }
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        }, "forms-server-stand-in");
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }
}
