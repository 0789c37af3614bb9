/*
 * Stores UpdateProfile objects through the generic ProfileDao, and save uses each profile's own
 * name as its key.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.api.UpdateProfile;

public class UpdateProfileDao extends ProfileDao<UpdateProfile> {

    public UpdateProfileDao(String path, ObjectMapper objectMapper) {
        super(path, objectMapper, UpdateProfile.class);
    }

    public boolean save(UpdateProfile profile) {
        return save(profile.name, profile);
    }
}
