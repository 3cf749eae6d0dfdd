#!/bin/sh
# Unpacks the support AARs (classes to target/classes, res for aapt) and has aapt make R
# and the resource table that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""
PKGS=""
for f in $T/aars/*.aar; do
    n=$(basename "$f" .aar)
    unzip -q -o "$f" -d $T/aar/$n
    [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes
    if [ -d $T/aar/$n/res ] && [ -n "$(ls $T/aar/$n/res)" ]; then
        RES="$RES -S $T/aar/$n/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -n 1)
        PKGS="$PKGS${PKGS:+:}$p"
    fi
done
aapt package -f -m --auto-add-overlay ${PKGS:+--extra-packages $PKGS} \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
