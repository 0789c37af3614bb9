/*
 * Folder-backed store for ControlProfile objects, filed under the profile's name field; save
 * returns true only for a newly created file.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.api.ControlProfile;

public class ControlProfileDao extends ProfileDao<ControlProfile> {

    public ControlProfileDao(final String path, final ObjectMapper objectMapper) {
        super(path, objectMapper, ControlProfile.class);
    }

    public boolean save(final ControlProfile profile) {
        return save(profile.name, profile);
    }

}
