/*
 * Lists, reads and saves switching programs under /obelisk/control/programs. Each program is
 * identified by the name of the logical device it belongs to, not by a name of its own. All three
 * endpoints delegate directly to the flow control service. A saved program is validated by the
 * framework through @Valid before the method runs.
 */
package de.ixsavel.stb.resources.obelisk.control;

import de.ixsavel.stb.api.obelisk.ObeliskControlProgram;
import de.ixsavel.stb.services.obelisk.ObeliskFlowControlService;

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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.hibernate.validator.constraints.NotEmpty;

@Api
@Path("/obelisk/control")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ObeliskControlProgramResource
{
    /**
     * The only collaborator, injected once through the constructor and shared by all endpoints.
     */
    private ObeliskFlowControlService flowControlService;

    @Inject
    public ObeliskControlProgramResource(ObeliskFlowControlService flowControlService)
    {
        this.flowControlService = flowControlService;
    }

    @GET
    @Path("/programs")
    @ApiOperation(tags = {"Obelisk Schaltprogramme"},
            value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren Schaltprogramme zurück",
            response = ObeliskControlProgram.class,
            responseContainer = "List",
            nickname = "listObeliskControlProgramsObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<ObeliskControlProgram> list()
    {
        // The service's list is returned unchanged and serialised as a JSON array.
        return flowControlService.listPrograms();
    }

    @GET
    @Path("/programs/{deviceName}")
    @ApiOperation(tags = {"Obelisk Schaltprogramme"},
            value = "Lesen",
            notes = "Diese Funktion gibt das Schaltprogramm für das logische Gerät mit dem Namen _deviceName_ zurück.",
            nickname = "fetchObeliskControlProgramsObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "The program for the device with the given name was not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public ObeliskControlProgram fetch(@PathParam("deviceName") @NotEmpty String deviceName)
    {
        // The path segment names a device, not a program. For example, programs/pump returns the
        // program belonging to the logical device named pump.
        return flowControlService.getProgram(deviceName);
    }

    @POST
    @Path("/programs")
    @ApiOperation(tags = {"Obelisk Schaltprogramme"},
            value = "Speichern",
            notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Schaltprogramms verwendet." +
                    " Ein vorhandenes Programm für das Gerät wir überschrieben. " +
                    "Wenn das übergeben Programm nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (422).",
            nickname = "saveObeliskControlProgramsObelisk")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The program was updated"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given program is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "The the device, referenced in the program does not exist"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void save(@ApiParam @NotNull @Valid ObeliskControlProgram controlProgram)
    {
        // @NotNull and @Valid reject a missing or invalid body before this call, unlike profiles,
        // which are validated inside the method. Being void, this method answers 204 whether a
        // program is new or replaced, and there is no separate 201 for new programs.
        flowControlService.saveProgram(controlProgram);
    }

}
