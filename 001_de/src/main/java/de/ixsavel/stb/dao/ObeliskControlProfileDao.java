/*
 * Folder-backed store for ObeliskControlProfile objects, filed under the profile's name field;
 * save returns true only when a new file is created.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.api.obelisk.ObeliskControlProfile;

public class ObeliskControlProfileDao extends ProfileDao<ObeliskControlProfile> {

    public ObeliskControlProfileDao(final String path, final ObjectMapper objectMapper) {
        super(path, objectMapper, ObeliskControlProfile.class);
    }

    public boolean save(final ObeliskControlProfile profile) {
        return save(profile.name, profile);
    }

}
