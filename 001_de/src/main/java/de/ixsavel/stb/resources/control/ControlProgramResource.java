/*
 * Exposes REST endpoints under /control/programs to list switching programs, read the program of
 * one logical device by its name, and create or overwrite a device's program. All three handlers
 * delegate directly to the flow-control service injected through the constructor, which owns
 * storage and lookup. The incoming program is checked by Bean Validation because its parameter is
 * marked @Valid and @NotNull.
 */
package de.ixsavel.stb.resources.control;

import de.ixsavel.stb.api.StandardControlProgram;
import de.ixsavel.stb.services.StandardFlowControlService;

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

@Api("Schaltprogramme")
@Path("/control")
@Produces(MediaType.APPLICATION_JSON)
public class ControlProgramResource {

	/**
	 * The only collaborator; no state is kept in this class beyond it.
	 */
	private StandardFlowControlService flowControlService;

	@Inject
	public ControlProgramResource(StandardFlowControlService flowControlService) {
		this.flowControlService = flowControlService;
	}

	@GET
	@Path("/programs")
	@ApiOperation(
			value = "Liste",
			notes = "Diese Funktion gibt eine Liste aller verfügbaren Schaltprogramme zurück",
			tags = "Schaltprogramme",
			response = StandardControlProgram.class,
			responseContainer = "List",
			nickname = "listControlPrograms"
			)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK" ),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public List<StandardControlProgram> list() {
		// Returns the service's list unchanged, with no filtering.
		return flowControlService.listPrograms();
	}

	@GET
	@Path("/programs/{deviceName}")
	@ApiOperation(
			value = "Lesen",
			notes = "Diese Funktion gibt das Schaltprogramm für das logische Gerät mit dem Namen _deviceName_ zurück.",
			tags = "Schaltprogramme",
			nickname = "fetchControlPrograms"
			)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK" ),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 404, message = "The program for the device with the given name was not found" ),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public StandardControlProgram fetch(@PathParam("deviceName") @NotEmpty String deviceName) {
		// Programs are addressed by device name rather than a program name, so a device has at
		// most one program reachable here.
		return flowControlService.getProgram(deviceName);
	}

	@POST
	@Path("/programs")
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Speichern",
			notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Schaltprogramms verwendet. "
					+ "Ein vorhandenes Programm für das Gerät wir überschrieben. "
					+ "Wenn das übergeben Programm nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (422).",
					tags = "Schaltprogramme",
					nickname = "saveControlPrograms"
					)
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "OK, The program was updated"),
			@ApiResponse(code = 400, message = "Unprocessable Entity,  The given program is not valid"),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 404, message = "The the device, referenced in the program does not exist" ),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public void save(@ApiParam @NotNull @Valid StandardControlProgram controlProgram) {
		// Bean Validation runs on the body before this line, so a program that breaks its
		// constraints never reaches the service. The void return makes JAX-RS answer 204 for both
		// a new and an overwritten program.
		flowControlService.saveProgram(controlProgram);
	}

}
