/*
 * Provides two shared beans: a WatchService on the default file system, which the watcher worker
 * registers its directory with, and a plain RestTemplate.
 */
package com.evvalor.xmlwatcher.configuration;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.WatchService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class XmlWatcherWorkerConfiguration {
    @Bean
    public WatchService watchService() throws IOException {
        return FileSystems.getDefault().newWatchService();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
