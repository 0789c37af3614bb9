/*
 * Exposes GET endpoints under /control that switch a logical device directly, as a normal or an
 * emergency command, and that revoke such switching. Each handler first passes the command to the
 * flow-control service. It then loads the device's info from the device service and overwrites its
 * value with the one the flow-control service computes for the current date and time, so the JSON
 * reply shows the state after the command. Both services are injected once through the constructor
 * and shared by all four handlers, and the class holds no other state.
 */
package de.ixsavel.stb.resources.control;

import de.ixsavel.stb.api.LogicalDeviceInfo;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.StandardFlowControlService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The control actions revolve around the direct control (switching) of devices.
 * 
 * This resource provides the methods for the direct switching of devices.
 *
 */
@Api
@Produces(MediaType.APPLICATION_JSON)
@Path("/control")
public class ControlActionResource {

	/**
	 * Supplies the descriptive device info returned by every handler; the value in it is always
	 * replaced before returning.
	 */
	private LogicalDeviceService logicalDeviceService;
	/**
	 * Executes the switch commands and answers what value a device should have right now, taking
	 * those commands into account.
	 */
	private StandardFlowControlService flowControlService;

	/**
	 * Called by the injection framework; both services must be present, because every handler
	 * dereferences them without a null check.
	 */
	@Inject
	public ControlActionResource(LogicalDeviceService logicalDeviceService, StandardFlowControlService flowControlService) {
		this.logicalDeviceService = logicalDeviceService;
		this.flowControlService = flowControlService;
	}

	@GET
	@Path("operate/{deviceName}/{value}")
	@ApiOperation(
			value = "Aktivieren",
			notes = "Diese Funktion dient dazu, ein logisches Gerät direkt zu schalten. Optional kann noch eine Pulsdauer angegeben werden.",
			tags = "Direktes Schalten",
			response = LogicalDeviceInfo.class,
			nickname = "operateDevice"
			)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK" ),
			@ApiResponse(code = 400, message = "Value not valid for the device"),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 404, message = "Device with the given name not found"),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public LogicalDeviceInfo operate(
			@ApiParam("Der Name des logischen Geräts") @PathParam("deviceName") String deviceName,
			@ApiParam("Der Wert, der gesetzt werden soll (Mögliche Werte siehe <<_logicaldeviceprofile>>). ") @PathParam("value") int value,
			@ApiParam("Dauer des Schaltvorgangs in Sekunden") @QueryParam("pulseTime") Integer pulseTime) {
		// The command must run before the value is read back below, otherwise the reply would show
		// the state before switching. A missing pulseTime query parameter arrives as a null
		// Integer and becomes Optional.empty(); for example, operate/pump/1?pulseTime=30 passes
		// Optional.of(30).
		flowControlService.operateDevice(deviceName, value, Optional.ofNullable(pulseTime));
		LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
		// The stored info is patched with the value valid now rather than returned as loaded, so a
		// pulse or an active profile is reflected in the reply.
		info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
		return info;
	}

	/**
	 * The literal "off" segment makes this template more specific than
	 * operate/{deviceName}/{value}, so JAX-RS routes operate/pump/off here instead of trying to
	 * parse "off" as the int value.
	 */
	@GET
	@Path("operate/{deviceName}/off")
	@ApiOperation(
			value = "Deaktivieren",
			notes = "Diese Funktion dient dazu, eine direkte Schaltung für ein logisches Gerät wieder zurückzunehmen",
			tags = "Direktes Schalten",
			response = LogicalDeviceInfo.class,
			nickname = "operateDeviceOff"
			)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK" ),
			@ApiResponse(code = 400, message = "Value not valid for the device"),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 404, message = "Device with the given name not found"),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public LogicalDeviceInfo noOperate(
			@ApiParam("Der Name des logischen Geräts") @PathParam("deviceName") String deviceName) {
		// Revokes the direct switching first, so the value read afterwards is the one the device
		// falls back to.
		flowControlService.operateDeviceOff(deviceName);
		LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
		info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
		return info;
	}

	/**
	 * Uses the same flow as operate but goes through the emergency path of the flow-control
	 * service; the off variant below wins over this template for the literal "off" segment in the
	 * same way.
	 */
	@GET
	@Path("emergency/{deviceName}/{value}")
	@ApiOperation(
			value = "Notbefehl aktivieren",
			notes = "Diese Funktion dient dazu, ein logisches Gerät als Notbefehl direkt zu schalten",
			tags = "Direktes Schalten",
			response = LogicalDeviceInfo.class,
			nickname = "emergencyOperateDevice"
			)	@ApiResponses(value = {
					@ApiResponse(code = 200, message = "OK" ),
					@ApiResponse(code = 400, message = "Value not valid for the device"),
					@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
					@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
					@ApiResponse(code = 404, message = "Device with the given name not found"),
					@ApiResponse(code = 500, message = "Internal Server Error")
			})
	public LogicalDeviceInfo operateEmergency(
			@ApiParam("Der Name des logischen Geräts") @PathParam("deviceName") String deviceName,
			@ApiParam("Der Wert, der gesetzt werden soll (Mögliche Werte siehe <<_logicaldeviceprofile>>). ") @PathParam("value") int value,
			@ApiParam("Dauer des Schaltvorgangs in Sekunden") @QueryParam("pulseTime") Integer pulseTime) {
		// As with operate, an absent pulseTime becomes an empty Optional rather than null.
		flowControlService.emergencyDevice(deviceName, value, Optional.ofNullable(pulseTime));
		LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
		info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
		return info;
	}

	@GET
	@Path("emergency/{deviceName}/off")
	@ApiOperation(
			value = "Notbefehl deaktivieren",
			notes = "Diese Funktion dient dazu, einen Notbefehl für ein logisches Gerät wieder zurückzunehmen",
			tags = "Direktes Schalten",
			response = LogicalDeviceInfo.class,
			nickname = "emergencyOperateDeviceOff"
			)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK" ),
			@ApiResponse(code = 400, message = "Value not valid for the device"),
			@ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required" ),
			@ApiResponse(code = 403, message = "Forbidden, Access Denied" ),
			@ApiResponse(code = 404, message = "Device with the given name not found"),
			@ApiResponse(code = 500, message = "Internal Server Error")
	})
	public LogicalDeviceInfo noOperateEmergency(
			@ApiParam("Der Name des logischen Geräts") @PathParam("deviceName") String deviceName) {
		// Only the emergency command is revoked here; any normal direct switching is handled by
		// noOperate.
		flowControlService.emergencyDeviceOff(deviceName);
		LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
		info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
		return info;
	}
}
