/*
 * States a schedule moves through, from NOT_READY through VALIDATED and READY to RUNNING.
 */
package de.ixsavel.stb.models.iec61850;

public enum ScheduleState {

	NOT_READY, VALIDATED, READY, RUNNING
}
