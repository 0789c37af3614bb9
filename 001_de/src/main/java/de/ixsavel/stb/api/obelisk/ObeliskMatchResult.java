/*
 * Carries the result of ObeliskControlProfileCalendar.matchesWithCheck: whether the time lies
 * inside the period, and when the result should be evaluated again.
 */
package de.ixsavel.stb.api.obelisk;

import java.time.LocalDateTime;

public class ObeliskMatchResult {
    private boolean matches;
    /**
     * The next moment to re-check; matchesWithCheck never sets it later than the following
     * midnight.
     */
    private LocalDateTime nextCheckTime;

    public ObeliskMatchResult(boolean matches, LocalDateTime nextCheckTime) {
        this.matches = matches;
        this.nextCheckTime = nextCheckTime;
    }

    public boolean isMatches() {
        return matches;
    }

    public void setMatches(boolean matches) {
        this.matches = matches;
    }

    public LocalDateTime getNextCheckTime() {
        return nextCheckTime;
    }

    public void setNextCheckTime(LocalDateTime nextCheckTime) {
        this.nextCheckTime = nextCheckTime;
    }
}
