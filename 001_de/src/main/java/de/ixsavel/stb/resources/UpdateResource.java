package de.ixsavel.stb.resources;

import de.ixsavel.stb.api.UpdateProfile;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.services.UpdateProfileService;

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
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Resource that manages update profiles
 *
 */
@Api(value = "Update")
@Path("/update")
@Produces(MediaType.APPLICATION_JSON)
public class UpdateResource
{
    private UpdateProfileService updateProfileService;

    /**
     * Constructor that sets the given dependencies
     *
     * @param updateProfileService
     *            Injected update profiles service
     */
    @Inject
    public UpdateResource(UpdateProfileService updateProfileService)
    {
        this.updateProfileService = updateProfileService;
    }

    /**
     * Liste aller verfügbaren Updateprofile zurückgeben.
     *
     * @responseMessage 200 Liste aller Updateprofile war erfolgreich
     * @responseMessage 401 Unauthorized, Full Authentication Required
     * @responseMessage 403 Forbidden, Access Denied
     * @responseMessage 500 Internal Server Error
     * 
     * @return Liste aller Updateprofile
     */
    @GET
    @Path("/profiles")
    @ApiOperation(value = "Liste", notes = "Diese Funktion gibt eine Liste aller verfügbaren Updateprofile zurück", tags = {
            "Update" }, response = UpdateProfile.class, responseContainer = "List", nickname = "listUpdateProfiles")
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public List<UpdateProfile> list()
    {
        return updateProfileService.listProfiles();
    }

    /**
     * Returns the update profile with the given name if it exists
     *
     * @param name
     *            The name of the update profile
     *
     * @responseMessage 200 Profile was found
     * @responseMessage 401 Unauthorized, Full Authentication Required
     * @responseMessage 403 Forbidden, Access Denied
     * @responseMessage 404 Update profile not found
     * @responseMessage 500 Internal Server Error
     * 
     * @return Requested update profile
     */
    @GET
    @Path("/profiles/{name}")
    @ApiOperation(value = "Lesen", notes = "Diese Funktion gibt das Updateprofil mit dem Namen _name_ zurück.", tags = {
            "Update" }, nickname = "fetchUpdateProfile")
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public UpdateProfile fetch(@PathParam("name") @NotEmpty String name)
    {
        return updateProfileService.getProfile(name);
    }

    /**
     * Eine neues oder ersetzt ein bestehendes Updateprofil
     *
     * @param profile
     *            Profile to save
     *
     * @responseMessage 201 OK, A new profile was added
     * @responseMessage 204 OK, The profile was updated
     * @responseMessage 401 Unauthorized, Full Authentication Required
     * @responseMessage 403 Forbidden, Access Denied
     * @responseMessage 404 Profile not found
     * @responseMessage 409 Conflict, the profile with the given name is already active for an update
     * @responseMessage 422 Unprocessable Entity,  The given profile is not valid
     * @responseMessage 500 Internal Server Error
     */
    @POST
    @Path("/profiles")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Speichern", notes = "Diese Funktion wird für das erstellen bzw. aktualisieren eines Updateprofils verwendet. Falls eine Profil mit dem gleichen Namen schon vorhanden ist, dann wird dieses ersetzt. Wenn das übergeben Profil nicht korrekt ist, wird ein entsprechender Fehler zurückgegeben (422).", tags = {
            "Update" }, nickname = "saveUpdateProfiles")
    @ApiResponses(value = { 
        @ApiResponse(code = 201, message = "OK, A new profile was added"),
        @ApiResponse(code = 204, message = "OK, The profile was updated"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 409, message = "Profile with the given name is already active for an update"),
        @ApiResponse(code = 422, message = "Unprocessable Entity,  The given profile is not valid"),
        @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void save(@ApiParam @NotNull @Valid UpdateProfile profile)
    {
        if (!updateProfileService.canSaveProfile(profile))
        {
            throw new InvalidServiceArgumentException("The profile with the given name is already active for an update", 409);
        }
        updateProfileService.saveProfile(profile);
    }

    /**
     * Deletes the given update profile
     *
     * @param name
     *            The profile to delete
     *
     * @responseMessage 204 OK, The profile was deleted
     * @responseMessage 401 Unauthorized, Full Authentication Required
     * @responseMessage 403 Forbidden, Access Denied
     * @responseMessage 404 Update profile not found
     * @responseMessage 500 Internal Server Error
     */
    @DELETE
    @Path("/profiles/{name}")
    @ApiOperation(value = "Löschen", notes = "Diese Funktion löscht das Updateprofils mit dem Namen _name_.", tags = {
            "Update" }, nickname = "deleteUpdateProfiles")
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "OK, The profile was deleted"),
        @ApiResponse(code = 401, message = "Unauthorized, Full Authentication Required"),
        @ApiResponse(code = 403, message = "Forbidden, Access Denied"),
        @ApiResponse(code = 404, message = "Profile with the given name not found"),
        @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public void delete(@PathParam("name") @NotEmpty String name)
    {
        updateProfileService.deleteProfile(name);
    }
}
