/*
 * Runs a Java source file from the stubs directory as a child process, with this JVM's own java
 * binary and classpath, and collects its merged output lines on a daemon thread. Tests wait on
 * those lines. server blocks until a line starting with LISTENING appears. run waits for a tool to
 * exit with 0 and returns its last line. count and awaitCount poll the shared list, and close ends
 * the process.
 */
package de.ixsavel.stb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A stand-in of stubs/, run from its source file with the test's classpath, and the lines it prints. */
public class StubProcess implements AutoCloseable {

    private final Process process;
    /** Reads the process's output into lines; ends when the process closes it. */
    private final Thread reader;
    /**
     * Written by the reader thread and read by test threads, so it is a synchronized list;
     * iteration over it still needs the lock, as in count.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    /** Starts stubs/{source} with the arguments. */
    public StubProcess(String source, List<String> args) throws IOException {
        // The source path is "../stubs/{source}", resolved against the working directory. The
        // tests must therefore run from a directory beside stubs. Java runs a single .java file
        // given in place of a class name, and the arguments after it go to its main.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Paths.get("..", "stubs", source).toString()));
        command.addAll(args);
        // Stderr is merged into stdout, so stack traces end up in lines and one reader drains the
        // single pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                out.lines().forEach(lines::add);
            } catch (IOException e) {
                // the process ended
            }
        });
        // As a daemon, a reader still blocked on the pipe never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts a server of stubs/ and waits until it listens. */
    public static StubProcess server(String source, String... args) throws Exception {
        StubProcess server = new StubProcess(source, List.of(args));
        server.await("LISTENING", 60);
        return server;
    }

    /** Runs a stub tool to its end and returns its last line. */
    public static String run(String source, String... args) throws Exception {
        try (StubProcess tool = new StubProcess(source, List.of(args))) {
            // waitFor returns false after 60 s without an exit, which fails the assertion.
            assertTrue(tool.process.waitFor(60, TimeUnit.SECONDS));
            // Lets the reader add the last buffered lines after the exit before they are read, for
            // at most 10 s.
            tool.reader.join(TimeUnit.SECONDS.toMillis(10));
            assertTrue(tool.process.exitValue() == 0, tool.lines.toString());
            // A tool that printed nothing makes get(-1) throw.
            return tool.lines.get(tool.lines.size() - 1);
        }
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed before the number is returned,
     * so the stub can bind it afterwards.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public long count(String prefix) {
        // Streaming a synchronized list is not atomic by itself, so the list's own lock is held
        // while counting.
        synchronized (lines) {
            return lines.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    public void await(String prefix, int seconds) throws InterruptedException {
        awaitCount(prefix, 1, seconds);
    }

    public void awaitCount(String prefix, long count, int seconds) throws InterruptedException {
        // Polls every 100 ms until the deadline; on timeout the failure message carries every line
        // seen so far.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (count(prefix) < count) {
            assertTrue(System.nanoTime() < end, "no " + prefix + " in " + lines);
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits up to 10 s for the exit after destroy; the result is not checked.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
