/*
 * Ranks a file check's outcome; callers compare by declaration order.
 */
package de.ixsavel.stb.services.update;

public enum UpdateFileResult {
	VALID(0),
	NEED_DATA(1),
	NOT_VALID(2);
	
	private Integer severity;
	
	UpdateFileResult(int severity) {
		this.severity = severity;
	}
}
