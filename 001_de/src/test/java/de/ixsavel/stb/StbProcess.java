/*
 * Runs the service under test as a separate JVM on the tests' own class path, over a folder
 * prepared by a shell layout script, and gives tests an HTTP client for its local port plus
 * readers for the files it writes there. The constructor lays out the folder and appends setting
 * lines; start launches the process and blocks until the echo endpoint answers; stop, restart and
 * close end it gracefully, kill at once. HTTP helpers wrap every answer in a Reply and turn I/O
 * failures into UncheckedIOException, which start's readiness poll treats as not yet up.
 */
package de.ixsavel.stb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.application.StbApplicationStarter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service as a user runs it: a folder laid out by stubs/device/layout.sh and the README's
 * start command, in a process of its own; REST calls on its local port.
 */
public final class StbProcess implements AutoCloseable {

    /**
     * One mapper for all Reply parsing.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Both are fixed at construction and kept across restarts, so a restarted service uses the
     * same folder and port.
     */
    public final Path dir;
    public final int port;
    /** Further options of the service's JVM, e.g. its trust store. */
    public final List<String> jvmOptions = new ArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Null until start; replaced by each start, so stop and kill end the latest process.
     */
    private Process process;

    /**
     * json parses the body on every call and throws UncheckedIOException when it is not JSON, e.g.
     * for an empty or HTML body.
     */
    public record Reply(int status, String body) {
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Lays out the device folder; each setting is one "key=value" line added to its settings file. */
    public StbProcess(Path dir, String... settings) throws IOException, InterruptedException {
        this.dir = dir;
        // The port is chosen before layout because the script receives it as an argument.
        this.port = StubProcess.freePort();
        // The script path is relative to the working directory, so the tests must run from a
        // directory beside stubs; the script's output is discarded.
        Process layout = new ProcessBuilder("sh", Paths.get("..", "stubs", "device", "layout.sh").toString(),
                dir.toString(), Integer.toString(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Fails the construction unless the script ends with exit code 0 within 30 seconds.
        assertTrue(layout.waitFor(30, TimeUnit.SECONDS) && layout.exitValue() == 0, "layout.sh failed");
        // Worked: settings "a=1" and "b=2" append "a=1\nb=2\n"; with no settings only a newline is
        // appended.
        Files.writeString(settingsFile(), String.join("\n", settings) + "\n", StandardOpenOption.APPEND);
    }

    public Path settingsFile() {
        return dir.resolve("stb-application.properties");
    }

    public StbProcess start() throws IOException, InterruptedException {
        // Uses the java executable of the JVM running the tests.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The two system properties point the service at the folder's settings file and at
        // home/stb-data/conf for its extra properties.
        List<String> command = new ArrayList<>(List.of(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dstb-application.config.path=" + dir,
                "-Dstb-application-extra.config.path=" + dir.resolve("home/stb-data/conf")));
        // jvmOptions is read here, so options added after start apply only from the next start or
        // restart.
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), StbApplicationStarter.class.getName()));
        // Standard output and error are merged and appended to stb.log, so the log of every
        // restart is kept.
        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("stb.log").toFile()))
                .start();
        // Polls the echo endpoint for up to 60 seconds; a refused connection surfaces as
        // UncheckedIOException and counts as not yet up.
        await(60, () -> {
            try {
                return get("/testsupport/echo/up").status() == 200;
            } catch (UncheckedIOException e) {
                return false;
            }
        });
        return this;
    }

    /**
     * Asks the process to end and waits up to 30 seconds before killing it forcibly.
     */
    public void stop() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /** Ends the service at once, as a power cut does. */
    public void kill() throws InterruptedException {
        // Skips the graceful end, so the service gets no chance to save state before it dies.
        process.destroyForcibly().waitFor();
    }

    /**
     * Keeps folder and port, so files written before the restart are read again at the next start.
     */
    public void restart() throws IOException, InterruptedException {
        stop();
        start();
    }

    @Override
    public void close() throws InterruptedException {
        // Guards against close after a failed construction or before start.
        if (process != null) {
            stop();
        }
    }

    public Reply get(String path) {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    public Reply delete(String path) {
        return send(HttpRequest.newBuilder(uri(path)).DELETE());
    }

    /**
     * Sends the body as-is with a JSON content type; the string is not checked here.
     */
    public Reply post(String path, String json) {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    public Reply send(HttpRequest.Builder request) {
        try {
            // Every request times out after 30 seconds; an interrupt restores the thread's flag
            // before it is rethrown unchecked.
            HttpResponse<String> response = http.send(request.timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public URI uri(String path) {
        // The path is appended unencoded, so callers must encode query parts themselves, as
        // valueAt does with %20.
        return URI.create("http://127.0.0.1:" + port + path);
    }

    /** A file of the device folder, e.g. "sys/class/leds/LED301/trigger". */
    public String read(String file) {
        try {
            // Trimmed so that trailing newlines of sysfs-style files do not break comparisons; a
            // missing or unreadable file gives "" so polled conditions just stay false.
            return Files.readString(dir.resolve(file)).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public String led(String name) {
        return read("sys/class/leds/" + name + "/trigger");
    }

    /** The state of each relay as kept in the EEPROM (bytes 1 to 4: S1, S2, W1, W2). */
    public List<Integer> eepromRelays() throws IOException {
        // Byte 0 is skipped; each relay byte is widened as a signed byte.
        byte[] eeprom = Files.readAllBytes(dir.resolve("sys/bus/i2c/devices/2-0050/eeprom"));
        return List.of((int) eeprom[1], (int) eeprom[2], (int) eeprom[3], (int) eeprom[4]);
    }

    /** The time of the last pulse on the relay's on or off file. */
    public long lastPulse(String relay, String side) throws IOException {
        // The time is the file's last modification in milliseconds, so comparing two reads shows
        // whether the relay was pulsed in between.
        return Files.getLastModifiedTime(dir.resolve("sys/class/gpio/" + relay + "_" + side + "/value")).toMillis();
    }

    /** The device's simulated value at dateTime ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm"), from the test support. */
    public int valueAt(String device, String dateTime) {
        // hours=0 with resolution=1 asks for a single point at from, which is read from the first
        // element; a date alone is passed as-is.
        return get("/testsupport/device-values/" + device + "?from=" + dateTime.replace(" ", "%20") + "&hours=0&resolution=1")
                .json().get(0).get("value").asInt();
    }

    /** How many threads of the service have a name that starts with prefix, as the JDK's jcmd lists them. */
    public long threads(String prefix) {
        try {
            // Needs a started process for its pid; jcmd's output is read fully before waiting, so
            // a large dump cannot block it.
            Process jcmd = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(),
                    Long.toString(process.pid()), "Thread.print").redirectErrorStream(true).start();
            String dump = new String(jcmd.getInputStream().readAllBytes());
            assertTrue(jcmd.waitFor(30, TimeUnit.SECONDS) && jcmd.exitValue() == 0, dump);
            // Thread.print starts each thread's entry with its quoted name, so only lines
            // beginning with a quote and the prefix are counted.
            return dump.lines().filter(line -> line.startsWith("\"" + prefix)).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any sleep, so one already true returns at once; otherwise
        // it is polled every 100 ms until the deadline fails the assertion, and exceptions it
        // throws reach the caller.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "condition not met within " + seconds + " s");
            Thread.sleep(100);
        }
    }
}
