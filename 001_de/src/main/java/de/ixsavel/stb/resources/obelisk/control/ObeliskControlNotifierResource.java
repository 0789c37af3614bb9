/*
 * Reads and replaces the notifier configuration kept by the system configuration service, using
 * GET and POST on /obelisk/control/notifier. Nothing is computed here, and both endpoints pass
 * straight through to the service.
 */
package de.ixsavel.stb.resources.obelisk.control;

import de.ixsavel.stb.api.NotifierConfiguration;
import de.ixsavel.stb.services.SystemConfigurationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api
@Path("/obelisk/control")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ObeliskControlNotifierResource
{
    /**
     * Injected once via the constructor and shared by both endpoints.
     */
    private SystemConfigurationService service;

    @Inject
    public ObeliskControlNotifierResource(SystemConfigurationService service)
    {
        this.service = service;
    }


    @GET
    @Path("/notifier")
    @ApiOperation(tags = {"Obelisk Notifier"},
            value = "Konfiguration auslesen",
            notes = "Diese Funktion gibt die gespeicherten Notifier Konfiguration zurück",
            response = NotifierConfiguration.class,
            nickname = "fetchObeliskControlNotifier")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public NotifierConfiguration fetch()
    {
        // The configuration is returned exactly as the service provides it. Unlike the info
        // endpoint there is no empty check, so a null result reaches the framework unchanged and
        // is sent as 204 No Content.
        return service.getNotifierConfiguration();
    }

    @POST
    @Path("/notifier")
    @ApiOperation(tags = {"Obelisk Notifier"},
            value = "Konfiguration speichern",
            notes = "Diese Funktion speichert übergebenen Notifier Konfiguration",
            nickname = "saveObeliskControlNotifier")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The program was updated"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given program is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "The the device, referenced in the program does not exist"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void save(@ApiParam @NotNull @Valid NotifierConfiguration configuration)
    {
        // The body must be present and pass Bean Validation, through @NotNull and @Valid, before
        // this line runs. The stored configuration is then replaced in a single call, and the void
        // method answers 204.
        service.setNotifierConfiguration(configuration);
    }
}
