#!/bin/sh
# Prints "name version status" for each installed package matching the pattern, e.g. stb-*.
[ $# -eq 1 ] || { echo "usage: getPackageInfo.sh <pattern>" >&2; exit 2; }
exec dpkg-query -W -f='${Package} ${Version} ${Status}\n' "$1"
