/*
 * Watches one configured directory for newly created files and hands each finished XML file to
 * XmlProcessor. At bean startup the directory is registered for create events, and a single-thread
 * scheduler starts a poll task at once and repeats it every poll interval. Each run waits for a
 * watch key, handles its events one file at a time, and then resets the key. Stopping the bean
 * shuts the scheduler down.
 */
package com.evvalor.xmlwatcher.worker;

import com.evvalor.xmlwatcher.properties.WatchProperties;
import com.evvalor.xmlwatcher.xml.XmlProcessor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class XmlWatcherWorker {
    private static final Logger log = LoggerFactory.getLogger(XmlWatcherWorker.class);

    private final WatchService watchService;
    private final WatchProperties properties;
    private final XmlProcessor xmlProcessor;
    private ScheduledExecutorService scheduler;

    public XmlWatcherWorker(WatchService watchService, WatchProperties properties, XmlProcessor xmlProcessor) {
        this.watchService = watchService;
        this.properties = properties;
        this.xmlProcessor = xmlProcessor;
    }

    @PostConstruct //runs once the bean has been constructed and injected
    public void init() throws IOException {
        startWatching();
    }

    @PreDestroy
    public void stop() {
        // shutdownNow interrupts a running poll or size-check sleep, which then lands in the
        // InterruptedException handler, and it cancels later runs.
        scheduler.shutdownNow();
    }

    public void startWatching() throws IOException {
        final String watchDirectory = properties.getWatchDirectory();
        Path dir = Paths.get(watchDirectory);
        // Only creations are watched. If the directory does not exist, register throws, and the
        // exception escapes init and fails bean startup.
        dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
        final long interval = properties.getPollIntervalSeconds();
        // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException, so
        // the poll interval must be positive.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            log.info("Scheduler triggered: polling for new files in {}", watchDirectory);
            try {
                // The poll blocks for up to one full interval, and fixed-rate runs never overlap.
                // With an interval of 10, an idle run lasts about 10 s and the next one starts
                // right after it.
                WatchKey key = watchService.poll(interval, TimeUnit.SECONDS);
                if (key != null) {
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        // An overflow means events were lost; it names no file.
                        if (ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        Path filename = (Path) ev.context();
                        // The event context is the file name relative to the watched directory.
                        // The check ignores case, so report.XML is accepted.
                        if (filename.toString().toLowerCase().endsWith(".xml")) {
                            Path full = dir.resolve(filename);
                            log.info("Detected new XML file: {}", full);
                            try {
                                // A file still being copied in keeps growing; wait until its size
                                // holds for a second.
                                long size;
                                // Example: sizes of 500 then 800 bytes repeat the loop, and 800
                                // then 800 end it. Each file therefore holds the single thread for
                                // at least one second.
                                do {
                                    size = Files.size(full);
                                    Thread.sleep(1000);
                                } while (size != Files.size(full));
                                // delegate to your existing processor
                                xmlProcessor.process(full);
                            } catch (IOException | RuntimeException e) {
                                // One failed file must not skip the reset below.
                                log.error("Could not process XML file {}", full, e);
                            }
                        } else {
                            log.debug("Ignored non\u2011XML file: {}", filename);
                        }
                    }
                    // Without a reset the key is not queued again, and no further events from this
                    // directory arrive.
                    key.reset();
                } else {
                    log.debug("No new file events in the last {} seconds", interval);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; unless stop() shut the scheduler down, the task still
                // stays scheduled for the next period.
                Thread.currentThread().interrupt();
                log.warn("Scheduler interrupted, shutting down", e);
            } catch (Exception e) {
                // Catching everything keeps the task scheduled, because an exception escaping a
                // scheduleAtFixedRate task suppresses all later runs.
                log.error("Error while polling directory", e);
            }
        }, 0, interval, TimeUnit.SECONDS);
    }
}
