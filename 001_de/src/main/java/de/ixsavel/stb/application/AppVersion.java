/*
 * Holds fixed version, group id, artifact id and revision strings as constants and hands them out
 * through static getters, so nothing here changes at runtime.
 */
package de.ixsavel.stb.application;

public final class AppVersion {

	private final static String VERSION = "0.65";
	private final static String GROUPID = "de.ixsavel.stb";
	private final static String ARTIFACTID = "stb-application";
	private final static String REVISION = "532";

	public static String getVersion() {
		return VERSION;
	}

	public static String getArtifactId() {
		return ARTIFACTID;
	}

	public static String getGroupId() {
		return GROUPID;
	}

	public static String getRevision() {
		return REVISION;
	}

}
