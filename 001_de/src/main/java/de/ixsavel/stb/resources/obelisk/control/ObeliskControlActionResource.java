/*
 * Exposes GET endpoints under /obelisk/control that switch a logical device directly or as an
 * emergency command, and that withdraw either kind of switching again. Every endpoint runs the
 * same three steps in the same order. It first hands the command to the flow control service. It
 * then loads the device info from the logical device service. Finally it overwrites that info's
 * value with the one the flow control service resolves for the current date and time, so the
 * response shows the state after the request.
 */
package de.ixsavel.stb.resources.obelisk.control;

import de.ixsavel.stb.api.LogicalDeviceInfo;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.obelisk.ObeliskFlowControlService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Optional;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Api
@Produces(MediaType.APPLICATION_JSON)
@Path("/obelisk/control")
public class ObeliskControlActionResource
{
    /**
     * Both collaborators are set once by constructor injection. The flow control service takes
     * commands and supplies current values, and the device service supplies the descriptive info.
     */
    private LogicalDeviceService logicalDeviceService;
    private ObeliskFlowControlService flowControlService;

    @Inject
    public ObeliskControlActionResource(LogicalDeviceService logicalDeviceService, ObeliskFlowControlService flowControlService)
    {
        this.logicalDeviceService = logicalDeviceService;
        this.flowControlService = flowControlService;
    }

    /**
     * JAX-RS prefers the template with more literal characters, so a request such as
     * operate/pump/off is routed to noOperate and not here. The text off could not be converted to
     * the int value in any case. A value that is not an integer fails parameter conversion before
     * this method runs.
     */
    @GET
    @Path("operate/{deviceName}/{value}")
    @ApiOperation(tags = {"Direktes Schalten"},
            value = "Aktivieren",
            notes = "Diese Funktion dient dazu, ein logisches Gerät direkt zu schalten. Optional kann noch eine Pulsdauer angegeben werden.",
            response = LogicalDeviceInfo.class,
            nickname = "operateDeviceObelisk")
    @ApiResponses({
            // These codes only document the API for Swagger. The method body itself never sets a
            // status code and only returns the info object.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Value not valid for the device"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Device with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public LogicalDeviceInfo operate(@ApiParam("Der Name des logischen Geräts")
                                     @PathParam("deviceName") String deviceName,
                                     @ApiParam("Der Wert, der gesetzt werden soll (Mögliche Werte siehe <<_logicaldeviceprofile>>). ")
                                     @PathParam("value") int value,
                                     @ApiParam("Dauer des Schaltvorgangs in Sekunden")
                                     @QueryParam("pulseTime") Integer pulseTime) {
        // pulseTime is an optional query parameter and is null when absent. For example,
        // ?pulseTime=30 passes Optional[30], while leaving the parameter out passes
        // Optional.empty().
        flowControlService.operateDevice(deviceName, value, Optional.ofNullable(pulseTime));
        // The info is read only after the command, so the value set on the next line is the one
        // now in effect and not the value from before switching.
        LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
        info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
        return info;
    }

    @GET
    @Path("operate/{deviceName}/off")
    @ApiOperation(tags = {"Direktes Schalten"},
            value = "Deaktivieren",
            notes = "Diese Funktion dient dazu, eine direkte Schaltung für ein logisches Gerät wieder zurückzunehmen",
            response = LogicalDeviceInfo.class,
            nickname = "operateDeviceOffObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Value not valid for the device"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Device with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public LogicalDeviceInfo noOperate(@ApiParam("Der Name des logischen Geräts")
                                       @PathParam("deviceName") String deviceName) {
        // Withdraws direct switching, so no value or pulse time is taken. The response is built
        // the same way as in operate.
        flowControlService.operateDeviceOff(deviceName);
        LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
        info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
        return info;
    }


    /**
     * This template has the same shape as operate. By the same literal-match rule,
     * emergency/pump/off goes to noOperateEmergency.
     */
    @GET
    @Path("emergency/{deviceName}/{value}")
    @ApiOperation(tags = {"Direktes Schalten"},
            value = "Notbefehl aktivieren",
            notes = "Diese Funktion dient dazu, ein logisches Gerät als Notbefehl direkt zu schalten",
            response = LogicalDeviceInfo.class,
            nickname = "emergencyOperateDeviceObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Value not valid for the device"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Device with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public LogicalDeviceInfo operateEmergency(@ApiParam("Der Name des logischen Geräts")
                                              @PathParam("deviceName") String deviceName,
                                              @ApiParam("Der Wert, der gesetzt werden soll (Mögliche Werte siehe <<_logicaldeviceprofile>>). ")
                                              @PathParam("value") int value,
                                              @ApiParam(value = "Dauer des Schaltvorgangs in Sekunden", required = true)
                                              @QueryParam("pulseTime") @NotNull Integer pulseTime) {
        // Optional.of rejects null. This line therefore relies on the @NotNull constraint turning
        // away a request without pulseTime before the method is entered, so the pulse time here is
        // always present.
        flowControlService.emergencyDevice(deviceName, value, Optional.of(pulseTime));
        LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
        info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
        return info;
    }

    @GET
    @Path("emergency/{deviceName}/off")
    @ApiOperation(tags = {"Direktes Schalten"},
            value = "Notbefehl deaktivieren",
            notes = "Diese Funktion dient dazu, einen Notbefehl für ein logisches Gerät wieder zurückzunehmen",
            response = LogicalDeviceInfo.class,
            nickname = "emergencyOperateDeviceOffObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Value not valid for the device"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Device with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public LogicalDeviceInfo noOperateEmergency(@ApiParam("Der Name des logischen Geräts")
                                                @PathParam("deviceName") String deviceName) {
        // Withdraws only the emergency command. Afterwards the current value is read and set just
        // as in the other endpoints.
        flowControlService.emergencyDeviceOff(deviceName);
        LogicalDeviceInfo info = logicalDeviceService.getInfo(deviceName);
        info.updateValue(flowControlService.getValueForDeviceForCurrentDateTime(deviceName));
        return info;
    }
}
