/*
 * Exposes communication profiles over REST under /config/communication, turning each HTTP call
 * into one call on the injected CommunicationProfileService and shaping the reply. Read endpoints
 * return the service's objects, which JAX-RS writes as JSON. The POST endpoint uses the boolean
 * from saveProfile to choose between 201 Created with a Location header and 204 No Content, and
 * the per-request UriInfo serves only to build that header. Status codes such as 400 or 404 listed
 * in the annotations are not produced by this class itself.
 */
package de.ixsavel.stb.resources.config;

import de.ixsavel.stb.api.CommunicationProfile;
import de.ixsavel.stb.services.CommunicationProfileService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.hibernate.validator.constraints.NotEmpty;

@Api(value = "Kommunikationsprofile")
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
public class CommConfigResource {

    /**
     * Set once through the constructor and used by every endpoint; apart from the request context
     * below, the class keeps no state of its own.
     */
    private CommunicationProfileService profileService;

    /**
     * Injected by the JAX-RS runtime for the current request; it supplies the absolute request URI
     * from which the Location header of a newly created profile is built.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * The container resolves the service when it creates the resource; the constructor only stores
     * it.
     */
    @Inject
    public CommConfigResource(CommunicationProfileService profileService) {
        this.profileService = profileService;
    }

    @GET
    @Path("/communication")
    @ApiOperation(
            value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren Kommunikationsprofile zurück",
            response = CommunicationProfile.class,
            responseContainer = "List",
            tags = "Kommunikationsprofile")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<CommunicationProfile> getCommunicationProfiles() {
        // Passes the service's list through unchanged for JSON serialisation, so an empty list
        // goes out as an empty JSON array.
        return profileService.listProfiles();
    }

    @GET
    @Path("/communication/{name}")
    @ApiOperation(
            value = "Lesen",
            notes = "Diese Funktion gibt das Kommunikationsprofil mit dem Namen _name_ zurück.",
            tags = "Kommunikationsprofile")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public CommunicationProfile getCommunicationProfile(
            @ApiParam(example = "comCLSA")
            @PathParam("name") @NotEmpty String name) {

        // The {name} template matches one or more non-slash characters by default, so routing
        // already keeps empty names out. JAX-RS sends a null result as 204 No Content, so the
        // documented 404 must come from an exception raised while fetching.
        return profileService.getProfile(name);
    }

    @POST
    @Path("/communication")
    @ApiOperation(
            value = "Speichern"
            , notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Kommunikationsprofiles " +
            "verwendet. " +
            "Falls eine Profil mit dem gleichen Namen schon vorhanden ist, dann wird dieses ersetzt. " +
            "Wenn das übergeben Profil nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben."
            , tags = "Kommunikationsprofile"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK"),
            @ApiResponse(code = 400, message = "The given profile is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setCommunicationProfile(
            @ApiParam(value = "Das Kommunikationsprofil, das gespeichert werden soll")
            @NotNull @Valid CommunicationProfile communicationProfile) {
        // The boolean from saveProfile decides the reply: true gives 201 Created, false gives 204
        // No Content. Example: posting a profile named comCLSA to …/config/communication yields
        // Location …/config/communication/comCLSA, because a {name} template segment is appended
        // to the absolute request path and build fills it with the profile name, URI-encoding it.
        if (profileService.saveProfile(communicationProfile))
            return Response.created(uriInfo.getAbsolutePathBuilder().path("{name}").build(communicationProfile.getName())).build();
        else return Response.noContent().build();
    }

    @DELETE
    @Path("/communication/{name}")
    @ApiOperation(
            value = "Löschen",
            notes = "Diese Funktion löscht das Kommunikationsprofil mit dem Namen _name_."
            , tags = "Kommunikationsprofile"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void deleteCommunicationProfile(@PathParam("name") @NotEmpty String name) {
        // A void resource method makes JAX-RS answer 204 No Content once deleteProfile returns
        // normally; any failure reaches the client only as an exception thrown from the service.
        profileService.deleteProfile(name);
    }

    @GET
    @Path("/communication/{name}/reconnect")
    @ApiOperation(
            value = "Neu Verbinden",
            notes = "Diese Funktion führt einen Neuaufbau der Verbindung für das Kommunikationsprofil mit dem Namen _name_ aus."
            , tags = "Kommunikationsprofile"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response resetCommunicationProfile(
            @ApiParam(example = "comCLSA")
            @PathParam("name") @NotEmpty String name) {
        // The reconnect runs synchronously before the reply is built, so a 200 only means
        // reconnectProfile returned without throwing; the response has no body.
        profileService.reconnectProfile(name);
        return Response.ok().build();
    }
}
