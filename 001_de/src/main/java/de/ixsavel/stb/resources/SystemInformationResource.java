/*
 * Provides JSON endpoints under /system for general box information, the status of the logical
 * devices and their relays, and the self-test result. Each GET method returns the result of one
 * call on the injected SystemInfoService or LogicalDeviceService unchanged.
 */
package de.ixsavel.stb.resources;

import de.ixsavel.stb.api.LogicalDeviceInfo;
import de.ixsavel.stb.api.SelfTestResult;
import de.ixsavel.stb.api.SystemInformation;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.SystemInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api("Systeminformationen")
@Path("/system")
@Produces(MediaType.APPLICATION_JSON)
public class SystemInformationResource {

    private LogicalDeviceService logicalDeviceService;
    private SystemInfoService systemInfoService;

    /**
     * The container injects both services: systemInfoService backs the info and selftest
     * endpoints, and logicalDeviceService backs the devices endpoint.
     */
    @Inject
    public SystemInformationResource(LogicalDeviceService logicalDeviceService, SystemInfoService systemInfoService) {
        this.systemInfoService = systemInfoService;
        this.logicalDeviceService = logicalDeviceService;
    }

    @GET
    @Path("info")
    @ApiOperation(value = "Systeminformationen",
            notes = "Diese Funktion liefert grundsätzliche Informationen zur STB",
            tags = "Systeminformationen",
            response = SystemInformation.class)
    public SystemInformation getSystemInfo() {
        return systemInfoService.getSystemInformation();
    }

    @GET
    @Path("devices")
    @ApiOperation(value = "Geräteinformationen",
            notes = "Diese Funktion liefert den aktuellen Status aller logischen Geräte sowie der einzelnen Relais",
            tags = "Systeminformationen",
            response = LogicalDeviceInfo.class,
            responseContainer = "List")
    public List<LogicalDeviceInfo> getLogicalDevices() {
        // Serialized as a JSON array of LogicalDeviceInfo, one element per entry the service
        // lists.
        return logicalDeviceService.listInfos();
    }

    @GET
    @Path("selftest")
    @ApiOperation(value = "Selbsttestinformationen",
            notes = "Diese Funktion liefert das aktuelle Ergebnis des letzten Selbsttests",
            tags = "Systeminformationen",
            response = SelfTestResult.class)
    public SelfTestResult getSelftestResult() {
        // No test is started here; the endpoint only returns what
        // SystemInfoService.getSelftestResult provides.
        return systemInfoService.getSelftestResult();
    }

}
