package de.ixsavel.stb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** stubs/gateway/SmgwStub.java in a process of its own, with the lines it prints. */
public final class GatewayStub implements AutoCloseable {

    public final int port;
    public final int requestsPort;
    private final Process process;
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public GatewayStub(int port, String... options) throws IOException, InterruptedException {
        this.port = port;
        this.requestsPort = freePort();
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Paths.get("..", "stubs", "gateway", "SmgwStub.java").toString(),
                "--port", Integer.toString(port), "--requests-port", Integer.toString(requestsPort)));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                out.lines().forEach(lines::add);
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("LISTENING", 60);
    }

    /** Starts a stub with the certificate and key of pki, written into dir. */
    public static GatewayStub start(Path dir, int port, TestPki pki, String... options) throws Exception {
        Path cert = dir.resolve("gw-" + port + "-" + System.nanoTime() + ".pem");
        Path key = dir.resolve(cert.getFileName() + ".key");
        pki.writePem(cert, key);
        List<String> all = new ArrayList<>(List.of("--cert", cert.toString(), "--key", key.toString()));
        all.addAll(List.of(options));
        return new GatewayStub(port, all.toArray(new String[0]));
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public long count(String prefix) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    public void await(String prefix, int seconds) throws InterruptedException {
        awaitCount(prefix, 1, seconds);
    }

    public void awaitCount(String prefix, long count, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (count(prefix) < count) {
            assertTrue(System.nanoTime() < end, "no " + prefix + " in " + lines);
            Thread.sleep(100);
        }
    }

    /** A request of the control centre, sent through the tunnel. */
    public StbProcess.Reply get(String path) throws Exception {
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + requestsPort + path)).timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.ofString());
        return new StbProcess.Reply(response.statusCode(), response.body());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
