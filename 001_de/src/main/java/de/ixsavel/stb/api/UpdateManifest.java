/*
 * Plain data holder for an update manifest: target firmware type and version, compatible hardware
 * and firmware versions, and the listed files with their digest algorithm.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class UpdateManifest {
	@JsonProperty
	public Date date;
	@JsonProperty
	public String fwType;
	@JsonProperty
	public Version fwVersion;
	@JsonProperty
	public List<String> hwTargetVersions;
	@JsonProperty
	public List<String> hwTargetTypes;
	@JsonProperty
	public List<Version> fwTargetVersions;
	@JsonProperty
	public String filesDigestAlgo;
	@JsonProperty
	public List<UpdateFileInfo> files;
}
