/*
 * Obtains an OAuth access token by the client-credentials grant. The four xml-watcher.auth0.*
 * settings are posted as a JSON body through the injected RestTemplate to the token URL, and the
 * access_token string is read from the JSON reply.
 */
package com.evvalor.xmlwatcher.service;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class Auth0Service {

    @Value("${xml-watcher.auth0.token-url}")
    private String tokenUrl;

    @Value("${xml-watcher.auth0.client-id}")
    private String clientId;

    @Value("${xml-watcher.auth0.client-secret}")
    private String clientSecret;

    @Value("${xml-watcher.auth0.audience}")
    private String audience;

    private final RestTemplate restTemplate;

    public Auth0Service(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Client-credentials grant: POSTs the client's credentials as JSON and returns the reply's
     * access_token; a refused request (4xx/5xx) throws.
     */
    public String getAccessToken() {
        Map<String, String> body = Map.of(
                "client_id", clientId,
                "client_secret", clientSecret,
                "audience", audience,
                "grant_type", "client_credentials");
        Map<?, ?> reply = restTemplate.postForObject(tokenUrl, body, Map.class);
        // A reply without an access_token field gives null here rather than an error.
        return (String) reply.get("access_token");
    }
}
