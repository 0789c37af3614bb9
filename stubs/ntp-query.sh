#!/bin/sh
# Stand-in for the NTP daemon's query tool (chronyc -c sources / ntpq -nc peers) on the box.
# It prints the peer table of PEERS_FILE in the form that the rest of the arguments ask for:
#   ntp-query.sh PEERS_FILE -c sources   -> chronyc's comma-separated sources list
#   ntp-query.sh PEERS_FILE -nc peers    -> ntpq's peers table with its two header lines
# PEERS_FILE holds one peer a line: tally address refid stratum poll(log2 s) reach when
# e.g. "* 192.0.2.10 .GPS. 1 6 377 23" or "+ 192.0.2.11 192.0.2.10 2 10 377 3h";
# the tally "_" stands for ntpq's blank one. Lines starting with # are skipped.
peers="$1"
shift
[ -r "$peers" ] || { echo "506 Cannot talk to daemon" >&2; exit 1; }
case "$*" in
  "-c sources")
    awk '!/^#/ && NF >= 7 { t = ($1 == "_") ? "?" : $1;
      printf "^,%s,%s,%d,%d,%s,%s,0.000001234,0.000001000,0.000010000\n", t, $2, $4, $5, $6, $7 }' "$peers"
    ;;
  "-nc peers")
    if ! grep -qv '^#' "$peers"; then
      echo "No association ID's returned"
      exit 0
    fi
    echo "     remote           refid      st t when poll reach   delay   offset  jitter"
    echo "=============================================================================="
    awk '!/^#/ && NF >= 7 { t = ($1 == "_") ? " " : $1;
      printf "%s%-15s %-16s %2d u %4s %4d %5s %7.3f %8.3f %7.3f\n", t, $2, $3, $4, $7, 2 ^ $5, $6, 0.512, 0.021, 0.034 }' "$peers"
    ;;
  *)
    echo "usage: ntp-query.sh PEERS_FILE -c sources | -nc peers" >&2
    exit 2
    ;;
esac
