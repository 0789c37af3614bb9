/*
 * Stores, returns and clears a free-form string-to-string map of Obelisk information kept by the
 * system configuration service, using GET, POST and DELETE on /obelisk/control/info. Deleting does
 * not remove the entry; it saves an empty map. fetch then treats that empty map exactly like
 * having no data.
 */
package de.ixsavel.stb.resources.obelisk.control;

import de.ixsavel.stb.services.SystemConfigurationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api
@Path("/obelisk/control")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ObeliskControlInfoResource
{
    /**
     * The single collaborator, injected once through the constructor, through which every endpoint
     * reads or writes.
     */
    private SystemConfigurationService service;

    @Inject
    public ObeliskControlInfoResource(SystemConfigurationService service)
    {
        this.service = service;
    }

    @GET
    @Path("/info")
    @ApiOperation(tags = {"Obelisk Informationen"},
            value = "Informationen auslesen",
            notes = "Diese Funktion gibt die gespeicherten Obelisk Informationen zurück",
            response = Map.class,
            nickname = "fetchObeliskControlInfo")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Map<String, String> fetch()
    {
        // Null and empty results are treated alike and answered with a null entity. JAX-RS sends a
        // null return from a non-void method as 204 No Content, so after delete a client gets 204
        // rather than an empty JSON object.
        Map<String, String> informationData = service.getObeliskInformation();
        if (informationData == null || informationData.isEmpty()) return null;
        return informationData;
    }

    @POST
    @Path("/info")
    @ApiOperation(tags = {"Obelisk Informationen"},
            value = "Informationen speichern",
            notes = "Diese Funktion speichert übergebenen Obelisk Informationen",
            nickname = "saveObeliskControlInfo")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The program was updated"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given program is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "The the device, referenced in the program does not exist"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void save(@ApiParam @NotNull @Valid Map<String, String> informationData)
    {
        // The map must be present because of @NotNull before it reaches the service. Being a void
        // method, it answers 204 on success.
        service.setObeliskInformation(informationData);
    }

    @DELETE
    @Path("/info")
    @ApiOperation(tags = {"Obelisk Informationen"},
            value = "Informationen löschen",
            notes = "die gespeicherten Obelisk Informationen",
            nickname = "deleteObeliskControlInfo")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The profile was deleted"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void delete()
    {
        // Clearing works by saving an immutable empty map. A later fetch then hits the isEmpty
        // check and returns no body.
        service.setObeliskInformation(Collections.emptyMap());
    }
}
