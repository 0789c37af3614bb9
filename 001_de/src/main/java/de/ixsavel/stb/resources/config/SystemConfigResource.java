/*
 * Serves the network, NTP and timezone settings under /config, with one GET to read and one POST
 * to write each setting through the injected SystemConfigurationService. The class-level @Produces
 * and @Consumes make every endpoint exchange JSON. The network and NTP writes call the setter and
 * then the getter, so the reply shows the configuration as the service reports it after the change
 * rather than an echo of the request body. The timezone write instead answers 200 with an empty
 * body. The resource keeps no state besides the service reference.
 */
package de.ixsavel.stb.resources.config;

import de.ixsavel.stb.api.NetworkConfiguration;
import de.ixsavel.stb.api.NtpConfiguration;
import de.ixsavel.stb.api.TimezoneConfiguration;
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
import javax.ws.rs.core.Response;

@Api(value="Funktionen für die Konfiguration der STB")
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SystemConfigResource {
    /**
     * The only collaborator for all six endpoints, supplied by the container through the
     * constructor.
     */
    private SystemConfigurationService service;

    @Inject
    public SystemConfigResource(SystemConfigurationService service) {
        this.service = service;
    }

    @GET
    @Path("/network")
    @ApiOperation(
            value = "Netzwerkkonfiguration lesen",
            notes = "Diese Funktion gibt die aktuelle Netzwerkkonfiguration zurück",
            response = NetworkConfiguration.class,
            tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public NetworkConfiguration getNetworkConfiguration() {
        // Returns whatever the service currently reports; nothing is cached here, so each GET
        // reflects the latest write.
        return service.getNetworkConfiguration();
    }

    @POST
    @Path("/network")
    @ApiOperation(
            value = "Netzwerkkonfiguration schreiben",
            notes = "Diese Funktion wird für  Änderungen der aktuellen Netzwerkkonfiguration verwendet",
            tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given profile is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public NetworkConfiguration setNetworkConfiguration(@ApiParam @NotNull @Valid NetworkConfiguration networkConfiguration) {
        // Order matters: the getter runs after the setter, so the response carries the values the
        // service reports once the write is done, and swapping the two lines would return the
        // previous configuration. If the setter throws, the re-read is skipped and the exception
        // decides the response. When validation is active, the body has already passed the
        // @NotNull and @Valid checks.
        service.setNetworkConfiguration(networkConfiguration);
        return service.getNetworkConfiguration();
    }

    @GET
    @Path("/ntp")
    @ApiOperation(
            value = "NTP Konfiguration  lesen",
            notes = "Diese Funktion gibt die aktuelle NTP Konfiguration zurück",
            tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public NtpConfiguration getNtpConfiguration() {
        // Reads the current NTP settings on every call, with no caching in this class.
        return service.getNtpConfiguration();
    }

    @POST
    @Path("/ntp")
    @ApiOperation(
            value = "NTP Konfiguration  schreiben",
            notes = "Diese Funktion wird für das konfiguriern des NTP Servers verwendet."
            , tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given profile is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public NtpConfiguration setNtpConfiguration(@ApiParam @NotNull @Valid NtpConfiguration ntpConfiguration) {
        // Uses the same write-then-read order as the network endpoint, so the client sees the NTP
        // settings as stored rather than as sent.
        service.setNtpConfiguration(ntpConfiguration);
        return service.getNtpConfiguration();
    }

    @GET
    @Path("/timezone")
    @ApiOperation(
            value = "Zeitzone lesen",
            notes = "Diese Funktion gibt die aktuelle Zeitzone zurück",
            tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public TimezoneConfiguration getTimeZone() {
        // The read side of setTimeZone below; it reflects the last zone written through the
        // service.
        return service.getTimezoneConfiguration();
    }

    @POST
    @Path("/timezone")
    @ApiOperation(
            value = "Zeitzone schreiben",
            notes = "Diese Funktion wird für das konfiguriern Zeitzone verwendet."
            , tags = "Systemkonfiguration")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given zone id is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response setTimeZone(@ApiParam @NotNull @Valid TimezoneConfiguration timezoneConfiguration) {
        // Unlike the network and NTP writes, no re-read follows, so the client gets 200 with no
        // body and must call GET /config/timezone to see the stored zone. The 400 for an invalid
        // zone id listed above is not raised in this method.
        service.setTimezoneConfiguration(timezoneConfiguration);
        return Response.ok().build();
    }
}
