/*
 * End-to-end tests that boot the whole application against one JDK HttpServer on a free local
 * port, which serves as both the token endpoint and the XML endpoint. Each test points the watcher
 * at a temporary folder, drops files into it, and then checks what the server recorded and which
 * files remain. The server lives for the whole class, while the recorded requests are cleared
 * before each test.
 */
package com.evvalor.xmlwatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalor.xmlwatcher.xml.XmlProcessor;
import com.sun.net.httpserver.HttpServer;

import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

class XmlwatcherApplicationTests {
    private static HttpServer server;
    /**
     * One entry per /xml request: the Authorization and Content-Type values joined by a space. The
     * server thread writes these lists while the test thread reads them.
     */
    private static final List<String> headers = new CopyOnWriteArrayList<>();
    private static final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    /**
     * The token handler reads and clears this in one step, so setting it refuses just the next
     * token request.
     */
    private static final AtomicBoolean refuseNextToken = new AtomicBoolean();

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which start reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/oauth/token", ex -> {
            byte[] reply = "{\"access_token\":\"tok-1\"}".getBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // A refused request still gets the token body, but with status 500.
            ex.sendResponseHeaders(refuseNextToken.getAndSet(false) ? 500 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.createContext("/xml", ex -> {
            headers.add(ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void clearRequests() {
        headers.clear();
        bodies.clear();
    }

    /**
     * Polls at most 100 times at 100 ms, about 10 seconds, and returns quietly on timeout, so
     * callers must assert afterwards.
     */
    private static void waitUntilGone(Path file) throws InterruptedException {
        for (int i = 0; i < 100 && Files.exists(file); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A 1-second poll interval keeps the waits short. Settings not overridden here keep their
     * configured values.
     */
    private ConfigurableApplicationContext start(String watchDirectory, String endpointPath) {
        String base = "http://localhost:" + server.getAddress().getPort();
        return SpringApplication.run(XmlwatcherApplication.class,
                "--xml-watcher.watch.directory=" + watchDirectory,
                "--xml-watcher.xml.endpoint=" + base + endpointPath,
                "--xml-watcher.poll-interval-seconds=1",
                "--xml-watcher.auth0.token-url=" + base + "/oauth/token");
    }

    @Test
    void bootAbortsWhenTheWatchFolderIsMissing() {
        String missing = dir.resolve("missing").toString();
        Exception e = assertThrows(Exception.class, () -> start(missing, "/xml"));
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(e);
        // Spring wraps the startup failure, so the root cause is unwrapped and must be a
        // NoSuchFileException naming the missing path.
        assertTrue(cause instanceof NoSuchFileException && cause.getMessage().contains(missing), cause.toString());
    }

    @Test
    void deliversNewXmlFilesAsUtf8AndDeletesThem(@TempDir Path outside) throws Exception {
        String xml = "<order id=\"2\">café €</order>";
        try (ConfigurableApplicationContext context = start(dir.toString(), "/xml")) {
            // Writing outside the folder and then moving in makes each file appear complete at
            // once. notes.txt checks that non-XML files are left alone, and order.XML checks that
            // an upper-case extension still matches.
            Files.writeString(outside.resolve("notes.txt"), "not xml");
            Files.writeString(outside.resolve("order.XML"), xml, StandardCharsets.UTF_8);
            Files.move(outside.resolve("notes.txt"), dir.resolve("notes.txt"));
            Files.move(outside.resolve("order.XML"), dir.resolve("order.XML"));
            waitUntilGone(dir.resolve("order.XML"));
            assertFalse(Files.exists(dir.resolve("order.XML")));
            assertTrue(Files.exists(dir.resolve("notes.txt")));
            // Exactly one delivery, carrying the server's token and a UTF-8 XML content type.
            assertEquals(List.of("Bearer tok-1 application/xml;charset=UTF-8"), headers);
            assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), bodies.get(0));
        }
    }

    @Test
    void watchingGoesOnAfterARefusedTokenAndAnOverflow() throws Exception {
        try (ConfigurableApplicationContext context = start(dir.toString(), "/xml")) {
            refuseNextToken.set(true);
            // This file's token request gets a 500, so its delivery fails and the file must
            // remain.
            Files.writeString(dir.resolve("first.xml"), "<a/>");
            // Far more events than a watch key holds, so the watch service reports an overflow.
            for (int i = 0; i < 2000; i++) {
                Files.createFile(dir.resolve(i + ".txt"));
            }
            // Allows four poll intervals to pass before the second file arrives.
            Thread.sleep(4000);
            Files.writeString(dir.resolve("second.xml"), "<b/>");
            waitUntilGone(dir.resolve("second.xml"));
            assertTrue(Files.exists(dir.resolve("first.xml")));
            assertFalse(Files.exists(dir.resolve("second.xml")));
        }
    }

    @Test
    void waitsForAFileThatIsStillBeingWritten() throws Exception {
        try (ConfigurableApplicationContext context = start(dir.toString(), "/xml")) {
            Path file = dir.resolve("slow.xml");
            // Ten flushes 300 ms apart spread the write over about 3 seconds and several polls.
            // The delivered body must still hold all ten elements.
            try (Writer out = Files.newBufferedWriter(file)) {
                for (int i = 0; i < 10; i++) {
                    out.write("<line/>");
                    out.flush();
                    Thread.sleep(300);
                }
            }
            waitUntilGone(file);
            assertEquals("<line/>".repeat(10), new String(bodies.get(0)));
        }
    }

    @Test
    void aRefusedDeliveryLeavesTheFile() throws Exception {
        // No context serves /refused, so the test server answers 404.
        try (ConfigurableApplicationContext context = start(dir.toString(), "/refused")) {
            Path file = Files.writeString(dir.resolve("refused.xml"), "<a/>");
            // Calling the processor directly means the 404 has been handled before the assertion
            // runs.
            context.getBean(XmlProcessor.class).process(file);
            assertTrue(Files.exists(file));
        }
    }
}
