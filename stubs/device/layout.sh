#!/bin/sh
# Stand-in for the control box's hardware: lays out a folder that the service uses in place of the
# box's /sys (LED trigger files, relay switch files, the EEPROM's folder, the iio ADC values), its
# home folder (stb-data with certs/, conf/serial.txt, nakStatus/status), its /tmp trigger files,
# its clock (bin/setDate.sh records the date in DIR/clock instead of setting it) and its package
# database (bin/dpkg/dpkg-query reads DIR/packages.txt). It writes
# DIR/stb-application.properties, to be passed with -Dstb-application.config.path=DIR.
#   layout.sh DIR [PORT]
set -e
[ $# -ge 1 ] || { echo "usage: layout.sh DIR [PORT]" >&2; exit 2; }
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
PORT=${2:-8090}
HERE=$(cd "$(dirname "$0")" && pwd)
SCRIPTS=$(cd "$HERE/../../001_de/src/main/scripts" && pwd)

SYS=$DIR/sys
for led in LED301 LED302 LED303 LED304; do
  mkdir -p "$SYS/class/leds/$led"
  echo none > "$SYS/class/leds/$led/trigger"
done
for relay in S1 S2 W1 W2; do
  for side in on off; do
    mkdir -p "$SYS/class/gpio/${relay}_$side"
    echo 0 > "$SYS/class/gpio/${relay}_$side/value"
  done
done
mkdir -p "$SYS/bus/i2c/devices/2-0050" "$SYS/devices/system/cpu/cpufreq/policy0"
echo ondemand > "$SYS/devices/system/cpu/cpufreq/policy0/scaling_governor"
IIO="$SYS/bus/iio/devices/iio:device0"
mkdir -p "$IIO"
echo 1365 > "$IIO/in_voltage5_raw"
echo 2150 > "$IIO/in_voltage7_raw"
echo 3012 > "$IIO/in_voltage2_raw"

DATA=$DIR/home/stb-data
mkdir -p "$DATA/certs" "$DATA/conf" "$DATA/nakStatus" "$DATA/update" "$DIR/tmp" "$DIR/bin"
[ -f "$DATA/conf/serial.txt" ] || echo "STB0000001" > "$DATA/conf/serial.txt"
echo OK > "$DATA/nakStatus/status"
# the box's install puts the IEC 61850 model here (iec61850.icdFile)
cp "$HERE/../../001_de/src/main/conf/stb.icd" "$DATA/conf/stb.icd"

cat > "$DIR/bin/setDate.sh" <<'SCRIPT'
#!/bin/sh
# Stand-in for the box's setDate.sh: records the UTC date-time instead of setting the clock.
[ $# -eq 1 ] || { echo "usage: setDate.sh yyyy-MM-ddTHH:mm[:ss]" >&2; exit 2; }
date -u -d "$1" > /dev/null 2>&1 || { echo "invalid date: $1" >&2; exit 1; }
echo "$1" > "$(dirname "$0")/../clock"
SCRIPT
chmod +x "$DIR/bin/setDate.sh"

# The box's package database: getPackageInfo.sh runs with this dpkg-query, which reports the
# packages listed in DIR/packages.txt ("name version" a line) as installed.
mkdir -p "$DIR/bin/dpkg"
touch "$DIR/packages.txt"
cat > "$DIR/bin/dpkg/dpkg-query" <<'SCRIPT'
#!/bin/sh
# Stand-in for dpkg-query -W -f='${Package} ${Version} ${Status}\n' PATTERN
for pattern; do :; done
found=1
while read -r name version; do
  case "$name" in
    $pattern) echo "$name $version install ok installed"; found=0 ;;
  esac
done < "$(dirname "$0")/../../packages.txt"
[ $found -eq 0 ] || echo "dpkg-query: no packages found matching $pattern" >&2
exit $found
SCRIPT
cat > "$DIR/bin/getPackageInfo.sh" <<SCRIPT
#!/bin/sh
PATH="$DIR/bin/dpkg:\$PATH" exec "$SCRIPTS/getPackageInfo.sh" "\$@"
SCRIPT
chmod +x "$DIR/bin/dpkg/dpkg-query" "$DIR/bin/getPackageInfo.sh"

cat > "$DIR/stb-application.properties" <<SETTINGS
# written by stubs/device/layout.sh
server.port=$PORT
sys.base.path=$SYS
home.path=$DIR/home
setdate.path=$DIR/bin/setDate.sh
packageinfo.path=$DIR/bin/getPackageInfo.sh
kernelinfo.path=$SCRIPTS/getKernelInfo.sh
netconfig.trigger.path=$DIR/tmp/updateInterfacesTrigger
ntpconfig.trigger.path=$DIR/tmp/updateNtpTrigger
notifier.trigger.path=$DIR/tmp/updateNotifierTrigger
update.trigger.path=$DIR/tmp/packagesInstallAllTrigger
reboot.trigger.path=$DIR/tmp/systemrRebootTrigger
stop.trigger.path=$DIR/tmp/systemStopTrigger
# the JDK's TLS on Java 17 has no brainpool curves
cert.gen.ecparam=secp384r1
SETTINGS
echo "$DIR"
