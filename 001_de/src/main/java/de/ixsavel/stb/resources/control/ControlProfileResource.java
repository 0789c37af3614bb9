/*
 * Provides REST endpoints under /control/profiles to list, read, create or replace, delete and
 * activate switching profiles, delegating storage and activation to the flow-control service.
 * Saving checks the profile before storing it, choosing at runtime between the profile's own
 * isValid check and full Bean Validation according to the application configuration. It then
 * answers 201 with a Location header for a new profile or 204 for a replaced one. The injected
 * request UriInfo is used only to build that Location.
 */
package de.ixsavel.stb.resources.control;

import de.ixsavel.stb.api.ControlProfile;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.services.StandardFlowControlService;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api("Schaltprofile")
@Path("/control")
@Produces(MediaType.APPLICATION_JSON)
public class ControlProfileResource {

    /**
     * Used only to log the start of a save.
     */
    private static final Logger logger = LoggerFactory.getLogger(ControlProfileResource.class);

    private StandardFlowControlService flowControlService;
    /**
     * Read on every save, so switching the validation mode in the configuration affects each
     * request without touching this class.
     */
    private ApplicationConfig applicationConfig;
    /**
     * Used only when simple validation is switched off, to check the profile's constraint
     * annotations.
     */
    private Validator validator;

    /**
     * Injected per request by JAX-RS; save relies on it pointing at the POST URL /control/profiles
     * when it appends the profile name.
     */
    @Context
    private UriInfo uriInfo;

    @Inject
    public ControlProfileResource(StandardFlowControlService flowControlService, ApplicationConfig applicationConfig, Validator validator) {
        this.flowControlService = flowControlService;
        this.applicationConfig = applicationConfig;
        this.validator = validator;
    }

    @GET
    @Path("/profiles")
    @ApiOperation(
            value = "Liste",
            notes = "Diese Funktion gibt eine Liste aller verfügbaren Schaltprofile zurück",
            tags = "Schaltprofile",
            response = ControlProfile.class,
            responseContainer = "List",
            nickname = "listControlProfiles"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<ControlProfile> list() {
        // Returns whatever the service lists; no filtering or sorting happens here.
        return flowControlService.listProfiles();
    }

    @GET
    @Path("/profiles/{name}")
    @ApiOperation(
            value = "Lesen",
            notes = "Diese Funktion gibt das Schaltprofil mit dem Namen _name_ zurück.",
            tags = "Schaltprofile",
            nickname = "fetchControlProfiles"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public ControlProfile fetch(@PathParam("name") @NotEmpty String name) {
        // Lookup by name is left entirely to the service, including what happens when no profile
        // has that name.
        return flowControlService.getProfile(name);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/profiles")
    @ApiOperation(
            value = "Speichern",
            notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Schaltprofils verwendet." +
                    " Falls eine Profil mit dem gleichen Namen schon vorhanden ist, dann wird dieses ersetzt. " +
                    "Wenn das übergeben Profil nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (400).",
            tags = "Schaltprofile",
            nickname = "saveControlProfiles"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK, The profile was updated"),
            @ApiResponse(code = 201, message = "OK, A new profile was added"),
            @ApiResponse(code = 400, message = "Unprocessable Entity,  The given profile is not valid"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response save(@ApiParam @NotNull ControlProfile controlProfile) {
        // The profile's contents are not validated through @Valid on the parameter; the checks
        // below are what reject a faulty body.
        logger.debug("Start saving the profile");

        // Simple mode trusts the profile's own isValid result and throws with an empty violation
        // set, so the client learns only that the profile has errors, not which field failed.
        if (applicationConfig.simpleValidationControl()) {
            if (!controlProfile.isValid()) {
                throw new ConstraintViolationException("The profile has errors", Collections.emptySet());
            }
        } else {
            // Full mode collects every constraint violation of the profile, so the thrown
            // exception carries them all for the error response.
            Set<ConstraintViolation<ControlProfile>> violations = validator.validate(controlProfile);
            if (!violations.isEmpty()) {
                throw new ConstraintViolationException("The profile has errors", violations);
            }
        }

        // A true result from saveProfile is taken to mean a new profile was added; false means an
        // existing one with the same name was replaced. For example, a first POST of a profile
        // named winter to /control/profiles yields 201 with Location /control/profiles/winter, and
        // a second POST with the same name yields 204 with no body.
        if (flowControlService.saveProfile(controlProfile)) {
            // The name is filled into the {name} template by build, which URI-encodes it, so a
            // name with spaces still gives a valid Location.
            return Response.created(uriInfo.getAbsolutePathBuilder().path("{name}").build(controlProfile.name)).build();
        } else {
            return Response.noContent().build();
        }
    }

    @DELETE
    @Path("/profiles/{name}")
    @ApiOperation(
            value = "Löschen",
            notes = "Diese Funktion löscht das Schaltprofil mit dem Namen _name_.",
            tags = "Schaltprofile",
            nickname = "deleteControlProfiles"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "OK, The profile was deleted"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void delete(@PathParam("name") @NotEmpty String name) {
        // The method returns void, so JAX-RS answers 204 once the service returns without an
        // exception.
        flowControlService.deleteProfile(name);
    }

    /**
     * Although it changes state, this is exposed as GET, with the desired state taken from the
     * path, e.g. /control/profiles/winter/activate/true.
     */
    @GET
    @Path("/profiles/{name}/activate/{active}")
    @ApiOperation(
            value = "Aktivieren",
            notes = "Diese Funktion aktiviert oder deaktiviert das Schaltprofil mit dem Namen _name_.",
            tags = "Schaltprofile",
            nickname = "activateControlProfiles"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
            @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
            @ApiResponse(code = 404, message = "Profile with the given name not found"),
            @ApiResponse(code = 409, message = "Profile can not activated, because a profile with the same priority is active"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public ControlProfile activate(@ApiParam @PathParam("name") @NotEmpty String name,
                                   @ApiParam @PathParam("active") boolean active
    ) {
        // The service returns the profile after the change, which becomes the response body.
        return flowControlService.activateProfile(name, active);
    }

}
