/*
 * Unit tests for Auth0Service that bind a MockRestServiceServer to a plain RestTemplate, so no
 * network is used. No Spring context injects the @Value fields, so they are set by reflection. One
 * test checks the exact POST and the token it yields; the other checks that a 401 reply surfaces
 * as an exception.
 */
package com.evvalor.xmlwatcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class Auth0ServiceTest {
    private static final String URL = "http://auth.test/oauth/token";
    private MockRestServiceServer server;
    private Auth0Service service;

    @BeforeEach
    void setUp() {
        RestTemplate restTemplate = new RestTemplate();
        server = MockRestServiceServer.bindTo(restTemplate).build();
        service = new Auth0Service(restTemplate);
        ReflectionTestUtils.setField(service, "tokenUrl", URL);
        ReflectionTestUtils.setField(service, "clientId", "id");
        ReflectionTestUtils.setField(service, "clientSecret", "secret");
        ReflectionTestUtils.setField(service, "audience", "api");
    }

    @Test
    void getAccessTokenPostsTheClientCredentialsGrant() {
        // The true flag makes the JSON match strict, so the body must hold exactly these four
        // fields and no others.
        server.expect(requestTo(URL)).andExpect(method(HttpMethod.POST))
                .andExpect(content().json("{\"client_id\":\"id\",\"client_secret\":\"secret\","
                        + "\"audience\":\"api\",\"grant_type\":\"client_credentials\"}", true))
                .andRespond(withSuccess("{\"access_token\":\"tok\",\"token_type\":\"Bearer\"}", MediaType.APPLICATION_JSON));
        // token_type in the reply is ignored; only access_token comes back.
        assertEquals("tok", service.getAccessToken());
        // Fails if the expected request was never made.
        server.verify();
    }

    @Test
    void aRefusedRequestThrows() {
        server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        // With its default error handler, RestTemplate turns a 4xx status into
        // HttpClientErrorException.
        assertThrows(HttpClientErrorException.class, service::getAccessToken);
    }
}
