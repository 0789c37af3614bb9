/*
 * Serves a GET endpoint that has the PKI manager issue a TLS client certificate, optionally with
 * HTTP Basic credentials from the request. A missing root certificate ends the call with 412
 * before any header is read. While no valid client certificate exists, credentials are required
 * and their absence yields a 401 challenge. Otherwise the credentials, or nulls when none were
 * sent, go to requestTlsClientCertificate and an empty 200 is returned.
 */
package de.ixsavel.stb.resources.tlsclient;

import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.services.TlsPkiManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Zertifikate")
@Path("/certificates")
@Produces(MediaType.APPLICATION_JSON)
public class TlsCertificateResource {

  private static final String AUTHORIZATION_PROPERTY = "Authorization";
  private static final String AUTHENTICATION_SCHEME = "Basic";
  /**
   * Injected by the JAX-RS runtime and read only to fetch the Authorization header.
   */
  @Context private HttpHeaders httpHeaders;

  private TlsPkiManager tlsPkiManager;

  @Inject
  public TlsCertificateResource(TlsPkiManager pkiManager) {
    tlsPkiManager = pkiManager;
  }

  @GET
  @Path("/requestTlsCert")
  @ApiOperation(
      value = "TLS-Client Zertifikat generieren",
      notes = "Diese Funktion generiert einen neues TLS-Zertifikat für die Steuerbox.",
      tags = "Zertifikate",
      authorizations = @Authorization(value = "basicAuth"))
  @ApiResponses(
      value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 412, message = "No Root certificate available"),
        @ApiResponse(code = 500, message = "Internal Server Error")
      })
  public Response generateTlsClientCert() {

    if (!tlsPkiManager.isTlsRootCertificateSet()) {
      throw new InvalidServiceArgumentException(
          "No Root certificate available", Response.Status.PRECONDITION_FAILED);
    }

    // These stay null only when no Authorization header was sent, which gets past the check below
    // only if a valid client certificate already exists.
    String username = null;
    String password = null;
    List<String> authorization = httpHeaders.getRequestHeader(AUTHORIZATION_PROPERTY);
    if (!tlsPkiManager.hasValidTlsClientCertificate()) {
      if (authorization == null || authorization.isEmpty()) {
        return Response.status(Response.Status.UNAUTHORIZED)
            .header(HttpHeaders.WWW_AUTHENTICATE, AUTHENTICATION_SCHEME)
            .build();
      }
    }

    if (authorization != null && !authorization.isEmpty()) {
      // Only the first header value is used, and a value without the "Basic " prefix is decoded
      // unchanged; malformed Base64 makes the decoder throw IllegalArgumentException.
      String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

      String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword), StandardCharsets.UTF_8);

      StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
      // For "user:pa:ss" the first token is "user". nextToken("") then returns ":pa:ss", and
      // substring(1) strips that colon. Without any colon it throws NoSuchElementException.
      username = tokenizer.nextToken();
      // the password is everything after the first colon and may contain colons itself
      password = tokenizer.nextToken("").substring(1);
    }

    tlsPkiManager.requestTlsClientCertificate(username, password);
    return Response.ok().build();
  }
}
