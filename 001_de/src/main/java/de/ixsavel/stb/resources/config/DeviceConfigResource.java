/*
 * Maps logical device profiles to REST endpoints under /config/devices, each delegating a single
 * call to the injected LogicalDeviceService. Listing and fetching return service objects as JSON.
 * Saving validates the body and lets the boolean from saveProfile choose between 201 Created with
 * a Location header and 204 No Content. Deleting and resetting operating hours answer 204 once the
 * service call returns. Relay switching, relay-conflict checks and the 404, 409 and 422 outcomes
 * described in the annotations are not carried out in this class.
 */
package de.ixsavel.stb.resources.config;

import de.ixsavel.stb.api.LogicalDeviceProfile;
import de.ixsavel.stb.services.LogicalDeviceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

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

@Api(value = "Geräteprofile")
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceConfigResource {

    /**
     * Set once in the constructor and shared by all endpoints; the resource holds no device state
     * itself.
     */
    private LogicalDeviceService logicalDeviceService;

    /**
     * Filled by JAX-RS with the current request's URI data; only save reads it, to build the
     * Location header.
     */
    @Context
    private UriInfo uriInfo;

    @Inject
    public DeviceConfigResource(LogicalDeviceService logicalDeviceService) {
        this.logicalDeviceService = logicalDeviceService;
    }

    @GET
    @Path("/devices")
    @ApiOperation(
            value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren logischen Geräte zurück",
            response = LogicalDeviceProfile.class,
            responseContainer = "List",
            tags = "Geräteprofile")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<LogicalDeviceProfile> list() {
        // Returns the service's list unchanged for JSON serialisation; an empty list goes out as
        // an empty array.
        return logicalDeviceService.listProfiles();
    }

    @GET
    @Path("/devices/{deviceName}")
    @ApiOperation(
            value = "Lesen",
            notes = "Diese Funktion gibt das Profil für das logische Gerät mit dem Namen _name_ zurück.",
            tags = "Geräteprofile")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public LogicalDeviceProfile fetch(
            @PathParam("deviceName") @NotEmpty
            String name) {
        // The route variable is deviceName while the Java parameter is name, so the @PathParam
        // string must stay equal to the {deviceName} in @Path or the value will not bind. A null
        // result would be sent by JAX-RS as 204, so a 404 must come from an exception raised while
        // fetching.
        return logicalDeviceService.getProfile(name);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/devices")
    @ApiOperation(
            value = "Speichern"
            , notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Geräteprofils " +
            "verwendet. " +
            "Für ein neues Gerät wird der Wert auf `startValue` gesetzt und damit auch alle referenzierten Relais geschaltet." +
            "Falls eine Profil mit dem gleichen Gerätenamen schon vorhanden ist, dann wird dieses ersetzt. " +
            "Wenn das übergeben Profil nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (422). " +
            "Wenn das übergeben Profil ein Relais referenziert, das schon in einem anderen" +
            " Gerät verwendet wird, dann wird ein entsprechender Fehler zurückgegeben (409)."
            , tags = "Geräteprofile", nickname = "saveLogicalDevice"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "OK, A new profile was added",
                    responseHeaders = @ResponseHeader(name = "Location", description = "The link for getting the profile")),
            @ApiResponse(code = 204, message = "OK, The profile was updated"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 409, message = "Some or all devices are already in use"),
            @ApiResponse(code = 422, message = "Unprocessable Entity,  The given profile is not valid"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response save(@ApiParam @NotNull @Valid LogicalDeviceProfile deviceProfile) {
        // When validation is enabled in the runtime, @NotNull and @Valid reject a missing or
        // invalid body before this runs. Example: if the service reports a new profile for
        // deviceName pump1 posted to …/config/devices, the reply is 201 with Location
        // …/config/devices/pump1. The appended template is named deviceName to match the GET
        // route, and its value comes from the profile's public deviceName field.
        if (logicalDeviceService.saveProfile(deviceProfile))
            return Response.created(uriInfo.getAbsolutePathBuilder().path("{deviceName}").build(deviceProfile.deviceName)).build();
        else return Response.noContent().build();
    }

    @DELETE
    @Path("/devices/{deviceName}")
    @ApiOperation(
            value = "Löschen",
            notes = "Diese Funktion löscht das Profil für das logische Gerät mit dem Namen _name_." +
                    "Alle vom Gerät referenzierten Relais werden auf den Wert 0 geschaltet."
            , tags = "Geräteprofile", nickname = "deleteLogicalDevice"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK, The profile was deleted"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response delete(@PathParam("deviceName") @NotEmpty String name) {
        // Answers 204 only after deleteProfile returns normally; the Response is built explicitly
        // here, though a void method would produce the same status.
        logicalDeviceService.deleteProfile(name);
        return Response.noContent().build();
    }

    @GET
    @Path("/devices/{deviceName}/resethours")
    @ApiOperation(
            value = "Betreibsstunden zurücksetzten",
            notes = "Diese Funktion setzt die Betriebsstunden für das logische Gerät mit dem Namen _name_ auf 0 zurück."
            , tags = "Geräteprofile", nickname = "resetHoursLogicalDevice"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK, The profile was deleted"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response resetHours(@PathParam("deviceName") @NotEmpty String name) {
        // The reset completes before the reply is built, so the 204 confirms that
        // resetOperatingHours returned without throwing; no body is sent.
        logicalDeviceService.resetOperatingHours(name);
        return Response.noContent().build();
    }
}
