/*
 * Serves logbook entries as JSON, selected by logbook name and an optional date range given as
 * query strings. The range strings are turned into LocalDate bounds here, with missing bounds
 * replaced by extreme dates. The name and both bounds are then passed to the injected
 * LogbookService, which does the actual lookup.
 */
package de.ixsavel.stb.resources;

import com.google.common.base.Strings;

import de.ixsavel.stb.api.LogbookEntry;
import de.ixsavel.stb.api.LogbookType;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.services.LogbookService;
import de.ixsavel.stb.utils.validation.OneOf;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api("Logbuch")
@Path("/logbook")
@Produces(MediaType.APPLICATION_JSON)
public class LogbookResource {

    private LogbookService logbookService;

    @Inject
    public LogbookResource(LogbookService logbookService) {
        this.logbookService = logbookService;
    }

    @GET
    @Path("{name}")
    @ApiOperation(value = "Lesen",
            notes = "Diese Funktion wird für das auslesen der Logbuchdaten verwendet.",
            tags = "Logbuch",
            response = LogbookEntry.class,
            responseContainer = "List",
            nickname = "fetchLogbook")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "Invalid to or from parameter"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 500, message = "Internal Server Error")})
    public List<LogbookEntry> list(
            @ApiParam(value = "Aus welchem Logbuch soll ausgelesen werden", allowableValues = "SYSTEM,CONTROL") @PathParam("name") @OneOf({"SYSTEM", "CONTROL"}) @NotNull LogbookType name,
            @ApiParam(value = "Datumseingrenzung von. Format ist `YYYY-MM-dd`", example = "2017-03-25") @QueryParam("from") String from,
            @ApiParam(value = "Datumseingrenzung bis. Format ist `YYYY-MM-dd`", example = "2017-03-25") @QueryParam("to") String to) {
        // The defaults span the whole range of four-digit ISO years, so an omitted from or to acts
        // as an open bound; e.g. only to=2017-03-25 queries 0000-01-01 to 2017-03-25.
        LocalDate fromDate = LocalDate.parse("0000-01-01");
        LocalDate toDate = LocalDate.parse("9999-12-31");
        // Null and empty strings are both treated as absent, so ?from= behaves like leaving the
        // parameter out.
        if (!Strings.isNullOrEmpty(from)) {
            try {
                // LocalDate.parse accepts only the ISO form yyyy-MM-dd with two-digit month and
                // day, so 2017-3-25 or 25.03.2017 land in the catch.
                fromDate = LocalDate.parse(from);
            } catch (DateTimeParseException ex) {
                // The parse error becomes an InvalidServiceArgumentException carrying BAD_REQUEST,
                // matching the documented 400 response, instead of propagating the
                // DateTimeParseException.
                throw new InvalidServiceArgumentException("Invalid from date", Response.Status.BAD_REQUEST);
            }
        }

        if (!Strings.isNullOrEmpty(to)) {
            try {
                toDate = LocalDate.parse(to);
            } catch (DateTimeParseException ex) {
                throw new InvalidServiceArgumentException("Invalid to date", Response.Status.BAD_REQUEST);
            }
        }

        // The bounds are passed as parsed; whether they are inclusive, and how from later than to
        // is treated, is decided by LogbookService.
        return logbookService.list(name, fromDate, toDate);
    }

}
