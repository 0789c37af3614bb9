/*
 * Folder-backed store for CommunicationProfile objects that files each profile under its getName()
 * value; save returns true only when it creates a new file.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.api.CommunicationProfile;

public class CommunicationProfileDao extends ProfileDao<CommunicationProfile> {

    public CommunicationProfileDao(final String path, final ObjectMapper objectMapper) {
        super(path, objectMapper, CommunicationProfile.class);
    }

    public boolean save(final CommunicationProfile profile) {
        return save(profile.getName(), profile);
    }

}
