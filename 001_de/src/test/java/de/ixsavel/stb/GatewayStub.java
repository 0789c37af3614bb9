/*
 * Runs the gateway stub script as a child process and talks to it over HTTP. start writes the
 * PKI's certificate and key to files, picks a second free port for requests, launches the process
 * and blocks until it prints LISTENING. get and post then send HTTP requests to that requests
 * port, which the stub carries through its tunnel to the box, and wrap the status and body in a
 * Reply.
 */
package de.ixsavel.stb;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** stubs/gateway/SmgwStub.java, with its requests port. */
public final class GatewayStub extends StubProcess {

    /**
     * Loopback port on which the stub takes requests for the box; start chooses it, apart from the
     * port the box connects to.
     */
    public final int requestsPort;

    private GatewayStub(int requestsPort, List<String> args) throws Exception {
        super("gateway/SmgwStub.java", args);
        this.requestsPort = requestsPort;
    }

    /** Starts a stub on port with the certificate and key of pki, written into dir. */
    public static GatewayStub start(Path dir, int port, TestPki pki, String... options) throws Exception {
        // Port and nanoTime make the file name unique, so stubs started in one directory, even on
        // the same port, keep separate files.
        Path cert = dir.resolve("gw-" + port + "-" + System.nanoTime() + ".pem");
        Path key = dir.resolve(cert.getFileName() + ".key");
        pki.writePem(cert, key);
        int requestsPort = freePort();
        List<String> args = new ArrayList<>(List.of("--port", Integer.toString(port), "--requests-port", Integer.toString(requestsPort),
                "--cert", cert.toString(), "--key", key.toString()));
        args.addAll(List.of(options));
        GatewayStub gateway = new GatewayStub(requestsPort, args);
        gateway.await("LISTENING", 60);
        return gateway;
    }

    /** A request of the control centre, sent through the tunnel. */
    public StbProcess.Reply get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + requestsPort + path)));
    }

    public StbProcess.Reply post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + requestsPort + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private StbProcess.Reply send(HttpRequest.Builder request) throws Exception {
        // A new client is built for each call, fixed to HTTP/1.1 with a 20-second timeout; a
        // timeout or connection failure is thrown, not turned into a Reply.
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
        return new StbProcess.Reply(response.statusCode(), response.body());
    }
}
