/*
 * Manages switching profiles under /obelisk/control/profiles: listing them, reading one by name,
 * saving, deleting, and switching a profile on or off. Saving is the only endpoint with logic of
 * its own. It validates the profile in one of two ways chosen by the application configuration,
 * lets the flow control service store it, and turns the service's boolean answer into either 201
 * Created with a Location header or 204 No Content. The other endpoints return whatever the flow
 * control service returns.
 */
package de.ixsavel.stb.resources.obelisk.control;

import de.ixsavel.stb.api.obelisk.ObeliskControlProfile;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.services.obelisk.ObeliskFlowControlService;
import de.ixsavel.stb.utils.validation.OneOf;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;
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

@Api
@Path("/obelisk/control")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ObeliskControlProfileResource
{
    private ObeliskFlowControlService flowControlService;
    private ApplicationConfig applicationConfig;
    /**
     * Used only in save, and only when simple validation is switched off in the application
     * configuration.
     */
    private Validator validator;

    /**
     * Filled per request by JAX-RS. save uses it to build the Location of a newly created profile
     * from the request's own absolute path.
     */
    @Context
    private UriInfo uriInfo;

    @Inject
    public ObeliskControlProfileResource(ObeliskFlowControlService flowControlService, ApplicationConfig applicationConfig, Validator validator)
    {
        this.flowControlService = flowControlService;
        this.applicationConfig = applicationConfig;
        this.validator = validator;
    }

    @GET
    @Path("/profiles")
    @ApiOperation(tags = {"Obelisk Schaltprofile"},
            value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren Schaltprofile zurück",
            response = ObeliskControlProfile.class,
            responseContainer = "List",
            nickname = "listControlProfilesObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<ObeliskControlProfile> list()
    {
        return flowControlService.listProfiles();
    }

    @GET
    @Path("/profiles/{name}")
    @ApiOperation(tags = {"Obelisk Schaltprofile"},
            value = "Lesen",
            notes = "Diese Funktion gibt das Schaltprofil mit dem Namen _name_ zurück.",
            response = ObeliskControlProfile.class,
            nickname = "fetchControlProfilesObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public ObeliskControlProfile fetch(@PathParam("name") @NotEmpty String name)
    {
        return flowControlService.getProfile(name);
    }

    @POST
    @Path("/profiles")
    @ApiOperation(tags = {"Obelisk Schaltprofile"},
            value = "Speichern",
            notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Schaltprofils verwendet." +
                    " Falls eine Profil mit dem gleichen Namen schon vorhanden ist, dann wird dieses ersetzt. " +
                    "Wenn das übergeben Profil nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (422).",
            nickname = "saveControlProfilesObelisk")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The profile was updated"),
            @ApiResponse(code = 201, message = "OK, A new profile was added"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given profile is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response save(@ApiParam @NotNull ObeliskControlProfile controlProfile)
    {
        // There are two validation modes. With simpleValidationControl on, the profile judges
        // itself through isValid(); otherwise the injected validator checks every Bean Validation
        // constraint on it. Both modes fail with the same ConstraintViolationException message.
        if (applicationConfig.simpleValidationControl())
        {
            if(!controlProfile.isValid()){
                // The simple check yields only yes or no, so the exception carries an empty
                // violation set and the client gets no detail about what failed.
                throw new ConstraintViolationException("The profile has errors", Collections.emptySet());
            }
        }
        else
        {
            // Validation happens explicitly here because the parameter has no @Valid annotation.
            // The framework therefore only checks that the body is not null.
            Set<ConstraintViolation<ObeliskControlProfile>> violations = validator.validate(controlProfile);
            if (!violations.isEmpty()) {
                throw new ConstraintViolationException("The profile has errors", violations);
            }
        }

        // If saveProfile returns true, the response is 201 Created with a Location header. If it
        // returns false, the response is 204 No Content with no body.
        if (flowControlService.saveProfile(controlProfile))
        {
            // The profile name is appended to the request path. For example, a POST to
            // .../obelisk/control/profiles for a profile named Sommer yields a Location of
            // .../obelisk/control/profiles/Sommer. build() percent-encodes characters such as
            // spaces in the name.
            return Response.created(uriInfo.getAbsolutePathBuilder().path("{name}").build(controlProfile.name)).build();
        }
        else return Response.noContent().build();
    }

    @DELETE
    @Path("/profiles/{name}")
    @ApiOperation(tags = {"Obelisk Schaltprofile"},
            value = "Löschen",
            notes = "Diese Funktion löscht das Schaltprofil mit dem Namen _name_.",
            nickname = "deleteControlProfilesObelisk")
    @ApiResponses({
            @ApiResponse(code = 204, message = "OK, The profile was deleted"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void delete(@PathParam("name") @NotEmpty String name)
    {
        // Being a void method, a delete that completes without an exception answers 204.
        flowControlService.deleteProfile(name);
    }

    @GET
    @Path("/profiles/{name}/activate/{active}")
    @ApiOperation(tags = {"Obelisk Schaltprofile"},
            value = "Aktivieren",
            notes = "Diese Funktion aktiviert oder deaktiviert das Schaltprofil mit dem Namen _name_.",
            response = ObeliskControlProfile.class,
            nickname = "activateControlProfilesObelisk")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 409, message = "Profile can not activated, because a profile with the same priority is active"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public ObeliskControlProfile activate(@ApiParam
                                          @PathParam("name") @NotEmpty String name,
                                          @ApiParam
                                          @PathParam("active")
                                          @OneOf({"true", "false"})
                                          @NotNull Boolean active)
    {
        // true activates the profile and false deactivates it. The response is the profile as the
        // service reports it after the change.
        return flowControlService.activateProfile(name, active);
    }
}
