package com.evvalor.xmlwatcher.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WatchProperties {

    // @Value injects this property from your application.properties
    // ${xml-watcher.watch.directory} refers to the key in your properties file
    @Value("${xml-watcher.watch.directory}")
    private String watchDirectory;

    /**
     * The target URL the XML body is POSTed to; a missing key fails context startup.
     */
    @Value("${xml-watcher.xml.endpoint}")
    private String xmlEndpoint;

    /**
     * Used both as the scheduling period and as the poll timeout, so it must be positive or
     * scheduleAtFixedRate rejects it.
     */
    @Value("${xml-watcher.poll-interval-seconds}")
    private int pollIntervalSeconds;

    public String getWatchDirectory() {
        return watchDirectory;
    }

    public String getXmlEndpoint() {
        return xmlEndpoint;
    }

    public int getPollIntervalSeconds() {
        return pollIntervalSeconds;
    }
}
