/*
 * Uploads one XML file. It fetches an access token from Auth0Service, reads the file as UTF-8, and
 * POSTs it as application/xml with a bearer token to the configured endpoint. It deletes the file
 * only after a 2xx reply.
 */
package com.evvalor.xmlwatcher.xml;

import com.evvalor.xmlwatcher.properties.WatchProperties;
import com.evvalor.xmlwatcher.service.Auth0Service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class XmlProcessor {
    private static final Logger log = LoggerFactory.getLogger(XmlProcessor.class);
    private final Auth0Service auth0Service;
    private final RestTemplate restTemplate;
    private final WatchProperties watchProperties;
    public XmlProcessor(Auth0Service auth0Service,  WatchProperties watchProperties) {
        this.auth0Service = auth0Service;
        this.restTemplate = new RestTemplate();
        this.watchProperties = watchProperties;
    }
    public void process(Path xmlPath) {
        // Get Access Token
        String jwtToken = auth0Service.getAccessToken();
        try {
            // Read XML File Content
            String xml = Files.readString(xmlPath, StandardCharsets.UTF_8);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(new MediaType(MediaType.APPLICATION_XML, StandardCharsets.UTF_8));
            headers.set("Authorization", "Bearer " + jwtToken);

            HttpEntity<String> request = new HttpEntity<>(xml, headers);

            // This RestTemplate has default settings, and its default error handler throws on 4xx
            // and 5xx replies. Those replies therefore reach the catch below, not the else branch.
            ResponseEntity<String> response = restTemplate.exchange(
                    watchProperties.getXmlEndpoint(), // from application.properties
                    HttpMethod.POST,
                    request,
                    String.class
            );
            // Handle Response & Cleanup
            if (response.getStatusCode().is2xxSuccessful()) {
                // Successfully sent, delete file
                Files.deleteIfExists(xmlPath);
                System.out.println("XML sent successfully: " + response.getBody());
            } else {
                System.err.println("Error sending XML: " + response.getStatusCode());
            }

        } catch (Exception e) {
            // Read, send and delete failures all end here, and the file stays in the watched
            // directory.
            log.error("Could not read XML file {}", xmlPath, e);
        }
    }

}
