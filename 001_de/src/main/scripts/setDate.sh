#!/bin/sh
# Sets the system clock to the UTC date-time given as yyyy-MM-ddTHH:mm[:ss] and keeps it in the
# hardware clock. Exit 0 means the clock was set.
[ $# -eq 1 ] || { echo "usage: setDate.sh yyyy-MM-ddTHH:mm[:ss]" >&2; exit 2; }
date -u -s "$1" || exit 1
hwclock -u -w 2>/dev/null || true
