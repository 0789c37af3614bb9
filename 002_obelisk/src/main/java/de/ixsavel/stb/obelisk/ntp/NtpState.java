/*
 * Turns ntpq or chronyc peer lines into Result records and rates them. The isNtpFmt flag, fixed at
 * construction, picks the parser for every line. evaluateState sorts the parsed entries to find
 * the best peer, and minPoll finds the smallest poll. Both return fixed values for an empty list.
 * Each line must have the expected columns, otherwise parsing throws.
 */
package de.ixsavel.stb.obelisk.ntp;

import java.time.Duration;
import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;

public class NtpState {
  /**
   * An age of 1000 days, used when no age can be read. It is far above the default two-day period,
   * so such an entry counts as stale.
   */
  private static final int FALLBACK_DAYS = 1000;

  private int defaultPoll;

  private boolean isNtpFmt;

  public NtpState(int defaultPoll, boolean isNtpFmt) {
    this.defaultPoll = defaultPoll;
    this.isNtpFmt = isNtpFmt;
  }


  /**
   * Parsed state of one peer line. The one-argument constructor leaves hasIp false and
   * timeSinceLast null until a parser sets them.
   */
  static class Result {

    public int poll;
    public boolean isInitializing;
    public boolean isPeer;
    public boolean hasIp;
    public Duration timeSinceLast;

    public Result(boolean isPeer) {
      this.isPeer = isPeer;
    }

    public Result(boolean isPeer, boolean hasIp, Duration timeSinceLast) {
      this.isPeer = isPeer;
      this.hasIp = hasIp;
      this.timeSinceLast = timeSinceLast;
    }

    /**
     * Orders entries best first: system peers before others, then entries with an IP, then the
     * most recent. Booleans are compared with the arguments swapped so that true sorts first. For
     * example, a "*" entry beats any other, and between two non-peers with IPs, one heard 5m ago
     * sorts before one heard 2h ago.
     */
    public int compareTo(Result r) {
      int cmp = Boolean.compare(r.isPeer, this.isPeer);
      if (cmp == 0) {
        cmp = Boolean.compare(r.hasIp, this.hasIp);
        if (cmp == 0) {
          cmp = this.timeSinceLast.compareTo(r.timeSinceLast);
        }
      }
      return cmp;
    }

    public int comparePoll(Result r) {
      return Integer.compare(this.poll, r.poll);
    }
  }

  public Result evaluateState(List<String> stateInfo) {
    return stateInfo.stream().map(this::parseEntry).sorted(Result::compareTo).findFirst()
        .orElse(new Result(false, false, Duration.ofDays(FALLBACK_DAYS)));
  }

  public int minPoll(List<String> stateInfo) {
    return stateInfo.stream().map(this::parseEntry).sorted(Result::comparePoll).map(r -> r.poll).findFirst()
        .orElse(defaultPoll);
  }

  public Result parseEntry(String stateEntry) {
    if (isNtpFmt) {
      return parseEntryNtpFormat(stateEntry);
    } else {
      return parseEntryChronyFormat(stateEntry);
    }
  }

  private Result parseEntryChronyFormat(String stateEntry) {
    String[] parts = stateEntry.split(",");
    String tallyCode = parts[1];
    String when = parts[6];
    String poll = parts[4];
    // Columns used from the comma-separated line: 1 state, 2 source address, 4 poll, 6 age of the
    // last sample.
    Result result = new Result("*".equals(tallyCode));
    result.poll = Integer.parseInt(poll);
    InetAddressValidator addressValidator = InetAddressValidator.getInstance();
    result.hasIp = addressValidator.isValid(parts[2]);
    // The last character of the age selects the unit. "3h" becomes three hours, "45" becomes 45
    // seconds, and any other non-numeric value such as "-" gets the 1000-day fallback.
    switch (when.substring(when.length() - 1)) {
      case "d":
        result.timeSinceLast = Duration.ofDays(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      case "h":
        result.timeSinceLast = Duration.ofHours(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      case "m":
        result.timeSinceLast = Duration.ofMinutes(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      default:
        if (when.matches("\\d+")) {
          result.timeSinceLast = Duration.ofSeconds(Long.parseLong(when));
        } else {
          result.timeSinceLast = Duration.ofDays(FALLBACK_DAYS);
        }
        break;
    }
    return result;
  }

  private Result parseEntryNtpFormat(String stateEntry) {
    String tallyCode = stateEntry.substring(0, 1);
    // The tally code is the first character. The rest has its whitespace runs replaced by "|"
    // before splitting, so parts holds remote, refid, st, t, when and poll in that order.
    String[] parts = stateEntry.substring(1).replaceAll("\\s+", "|").split("\\|");
    String when = parts[4];
    String refid = parts[1];
    String poll = parts[5];
    Result result = new Result("*".equals(tallyCode));
    // A refid of .INIT. is not a valid address, so such a peer also gets hasIp false.
    result.isInitializing = ".INIT.".equals(refid);
    result.poll = Integer.parseInt(poll);
    InetAddressValidator addressValidator = InetAddressValidator.getInstance();
    result.hasIp = addressValidator.isValid(refid);
    // Same unit rules as the chrony parser.
    switch (when.substring(when.length() - 1)) {
      case "d":
        result.timeSinceLast = Duration.ofDays(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      case "h":
        result.timeSinceLast = Duration.ofHours(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      case "m":
        result.timeSinceLast = Duration.ofMinutes(Long.parseLong(when.substring(0, when.length() - 1)));
        break;
      default:
        if (when.matches("\\d+")) {
          result.timeSinceLast = Duration.ofSeconds(Long.parseLong(when));
        } else {
          result.timeSinceLast = Duration.ofDays(FALLBACK_DAYS);
        }
        break;
    }
    return result;
  }

}
