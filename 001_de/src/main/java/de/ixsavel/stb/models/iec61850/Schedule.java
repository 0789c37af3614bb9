package de.ixsavel.stb.models.iec61850;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machine NOT_READY, VALIDATED, READY, RUNNING. Each transition method ignores calls made
 * from a state it does not handle.
 */
public class Schedule {

	private static final Logger logger = LoggerFactory.getLogger(Schedule.class);

	private int schedulePriority;

	private ScheduleState scheduleState = ScheduleState.NOT_READY;

	private int scheduleInterval;

	private int intervalPer;

	private ScheduleInterval intervalType;

	private boolean reuse;
	private boolean eventDriven;

	private int[] values;

	private ScheduleStartTime[] startTime;

	private int currentEntry;

	/**
	 * Constructor for a Schedule.
	 * 
	 */
	public Schedule(int numberOfValues, int numberOfStartTimes) {
		// Both arrays have a fixed length. Start-time indexes outside it throw
		// ArrayIndexOutOfBoundsException.
		this.values = new int[numberOfValues];
		this.startTime = new ScheduleStartTime[numberOfStartTimes];
	}

	/**
	 * transition of Schedule from VALIDATED to READY
	 * 
	 */
	void enable() {
		if (this.scheduleState == ScheduleState.VALIDATED) {
			this.scheduleState = ScheduleState.READY;
			logger.trace("Schedule set to READY");
		}
	}

	/**
	 * transition of Schedule from READY or RUNNING to NOT_READY
	 * 
	 */
	void disable() {
		// A RUNNING schedule stops only when intervalPer is 0 and reuse is off. The trace is
		// written even if the state did not change.
		if ((this.scheduleState == ScheduleState.RUNNING && this.intervalPer == 0
				&& !this.isReuse()) || this.scheduleState == ScheduleState.READY) {
			this.scheduleState = ScheduleState.NOT_READY;
		}
		logger.trace("Schedule set to NOT_READY");
	}

	/**
	 * transition of Schedule from NOT_READY to VALIDATED
	 * 
	 */
	void validate() {
		if (this.scheduleState == ScheduleState.NOT_READY) {
			this.scheduleState = ScheduleState.VALIDATED;
			logger.trace("Schedule set to VALIDATED");
		}
	}

	/**
	 * transition of Schedule from VALIDATED to NOT_READY
	 * 
	 */
	void edit() {
		if (this.scheduleState == ScheduleState.VALIDATED) {
			this.scheduleState = ScheduleState.NOT_READY;
			logger.trace("Schedule set to NOT_READY");
		}
	}

	/**
	 * transition of Schedule from READY to RUNNING
	 * 
	 */
	void run(int startTimeIndex) {
		// Needs a start time strictly in the future and a set intervalType. A null entry at that
		// index throws NullPointerException.
		if (this.getScheduleStartTime(startTimeIndex).getTimestamp().isAfter(Instant.now())) {
			if (this.scheduleState == ScheduleState.READY && this.getIntervalType() != null) {
				this.scheduleState = ScheduleState.RUNNING;
				logger.trace("Schedule set to RUNNING");
			}
		} else {
			logger.trace("Could not set Schedule to RUNNING - invalid start time.");
		}
	}

	/**
	 * transition of Schedule from RUNNING to VALIDATED, READY or NOT_READY
	 * 
	 */
	void scheduleEnds() {
		// Only a RUNNING schedule ends. intervalPer 0 with reuse and not event-driven gives
		// VALIDATED. intervalPer 0, event-driven and no reuse gives READY; intervalPer 0 with neither
		// gives NOT_READY. intervalPer 1, or another intervalPer with neither reuse nor
		// event-driven, gives READY. Any other case leaves the state unchanged.
		if (this.scheduleState != ScheduleState.RUNNING) {
			return;
		}
		if (this.intervalPer == 0 && this.isReuse() && !this.eventDriven) {
			this.scheduleState = ScheduleState.VALIDATED;
			logger.trace("Schedule set to VALIDATED");
		} else if (this.intervalPer != 1 && (this.isReuse() || this.eventDriven || this.intervalPer == 0)) {
			if (this.intervalPer == 0 && !this.reuse && this.eventDriven) {
				this.scheduleState = ScheduleState.READY;
				logger.trace("Schedule set to READY");
			} else if (this.intervalPer == 0 && !this.reuse && !this.eventDriven) {
				this.scheduleState = ScheduleState.NOT_READY;
				logger.trace("Schedule set to NOT_READY");
			}
		} else {
			this.scheduleState = ScheduleState.READY;
			logger.trace("Schedule set to READY");
		}
	}

	int getNumberEntries() {
		return values.length;
	}

	int getCurrentValue() {
		// currentEntry stays 0 in this class, so this returns the first value. An empty array
		// throws.
		return values[currentEntry];
	}

	public int getSchedulePriority() {
		return this.schedulePriority;
	}

	public void setSchedulePriority(int schedulePriority) {
		this.schedulePriority = schedulePriority;
	}

	public ScheduleState getScheduleState() {
		return this.scheduleState;
	}

	public int getScheduleInterval() {
		return this.scheduleInterval;
	}

	public void setScheduleInterval(int scheduleInterval) {
		this.scheduleInterval = scheduleInterval;
	}

	public int getIntervalPer() {
		return this.intervalPer;
	}

	public void setIntervalPer(int intervalPer) {
		this.intervalPer = intervalPer;
	}

	public void setIntervalPer(boolean intervalPer) {

	}

	public ScheduleInterval getIntervalType() {
		return this.intervalType;
	}

	public void setIntervalType(ScheduleInterval intervalType) {
		this.intervalType = intervalType;
	}

	public boolean isReuse() {
		return this.reuse;
	}

	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}

	/**
	 * Returns the internal array, so writes by the caller change the schedule.
	 */
	public int[] getValues() {
		return this.values;
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	public ScheduleStartTime getScheduleStartTime(int index) {
		return this.startTime[index];
	}

	public void setScheduleStartTime(int index, ScheduleStartTime scheduleStartTime) {
		this.startTime[index] = scheduleStartTime;
	}

	public int getCurrentEntry() {
		return this.currentEntry;
	}

}
