/*
 * Exposes certificate management over JSON under /certificates, with every endpoint handing
 * straight to one injected CertificateManager, which holds the certificate data and the SMGW
 * auto-import flag. Listing, storing, generating a self-signed certificate for an alias, and
 * reading or toggling the auto-import flag are each a single delegation. The class adds no state
 * or logic of its own beyond validating request bodies and wrapping the flag in a one-entry map.
 * The Swagger annotations only describe the endpoints and their documented response codes for the
 * generated API docs; they do not change behaviour.
 */
package de.ixsavel.stb.resources;

import com.google.common.collect.ImmutableMap;

import de.ixsavel.stb.api.CertificateProfile;
import de.ixsavel.stb.services.CertificateManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api("Zertifikate")
@Path("/certificates")
@Produces(MediaType.APPLICATION_JSON)
public class CertificatesResource {

    /**
     * Set once by the constructor and shared by all requests; every endpoint reads or changes
     * certificate state only through this manager.
     */
    private CertificateManager certificateManager;

    /**
     * Marked for injection so the container supplies the CertificateManager when it creates the
     * resource.
     */
    @Inject
    public CertificatesResource(CertificateManager certificateManager) {
        this.certificateManager = certificateManager;
    }

    @GET
    @ApiOperation(value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren Zertifikate zurück",
            tags = "Zertifikate",
            response = CertificateProfile.class,
            responseContainer = "List")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public List<CertificateProfile> getCertificateProfiles() {
        // Returns the manager's list unchanged, serialized as a JSON array of CertificateProfile.
        return certificateManager.listCertficates();
    }

    @POST
    @Path("/store")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Aufspielen",
            notes = "Diese Funktion wird für das aufspielen der TLS-Zertifikate verwendet",
            tags = "Zertifikate",
            nickname = "storeCertificates")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "OK, A new certificate was added"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 422, message = "Unprocessable Entity,  The given profile is not valid"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public void store(
            @ApiParam(value = "Die Zertifikatsdaten", required = true) @NotNull @Valid CertificateProfile certificateProfile) {
        // Because of @NotNull and @Valid, bean validation checks the body before this line runs,
        // so a missing body or one breaking CertificateProfile's constraints does not reach the
        // manager.
        certificateManager.storeCertficate(certificateProfile);
    }

    @POST
    @Path("/update")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Aktualisieren",
            notes = "Diese Funktion wird für das aktualisieren der Zertifikate verwendet",
            tags = "Zertifikate",
            nickname = "updateCertificates")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "OK, A new certificate was added"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 422, message = "Unprocessable Entity,  The given profile is not valid"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public void update(
            @ApiParam(value = "Die Zertifikatsdaten", required = true) @NotNull @Valid CertificateProfile certificateProfile) {
        // Delegates to the same storeCertficate call as store, so /update and /store behave
        // identically; any distinction between adding and replacing has to come from the manager.
        certificateManager.storeCertficate(certificateProfile);
    }

    @GET
    @Path("/generateCert/{alias}")
    @ApiOperation(value = "STB Zertifikat generieren",
            notes = "Diese Funktion generiert ein neues selbst signiertes TLS-Zertifikat für die Steuerbox",
            tags = "Zertifikate",
            response = CertificateProfile.class)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public CertificateProfile generateSTBCertificate(
            @ApiParam(value = "Der Alias-Name, mit dem das Zertifikat gespeichert werden soll", required = true) @PathParam("alias") @NotNull String alias) {
        // The alias is the last path segment, e.g. GET /certificates/generateCert/stb yields alias
        // stb; the profile built by the manager is returned as JSON.
        return certificateManager.generateSTBCertificate(alias);
    }

    @GET
    @Path("/smgwAuto")
    @ApiOperation(value = "Status SMGW Zertifikat automatischer Import",
            notes = "Diese Funktion gibt den aktuellen Status für das automatische Importieren des SMGW Zertifikats zurück.",
            tags = "Zertifikate",
            response = Map.class,
            nickname = "getSmgwAutodetect")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public Map<String, Boolean> smgwAutoDectect() {
        // Wraps the flag in a map so the response is a JSON object such as {"active": true} rather
        // than a bare boolean.
        return ImmutableMap.of("active", certificateManager.isSmgwCertificateAutodetectAllowed());
    }

    @GET
    @Path("/smgwAuto/{active}")
    @ApiOperation(value = "SMGW Zertifikat automatisch importieren",
            notes = "Diese Funktion aktiviert oder deaktiviert das automatische Importieren des SMGW Zertifikats.",
            tags = "Zertifikate",
            response = Map.class,
            nickname = "setSmgwAutodetect")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public Map<String, Boolean> smgwAutoDectect(
            @ApiParam(required = false) @PathParam("active") Boolean active) {
        // JAX-RS builds the Boolean from the path segment via Boolean.valueOf, so /smgwAuto/true
        // in any letter case enables auto-import and any other text, including /smgwAuto/false,
        // disables it; a null value leaves the setting untouched.
        if (active != null) {
            certificateManager.allowSmgwCertificateAutodetect(active);
        }
        // The flag is read back from the manager after the change, so the response shows the state
        // the manager holds rather than echoing the request.
        return ImmutableMap.of("active", certificateManager.isSmgwCertificateAutodetectAllowed());
    }

}
