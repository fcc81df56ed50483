#!/bin/sh
# Unpacks the AARs, links their resources with src/main/res through aapt (an app-style R)
# and compiles the AIDL. Run by Maven in generate-sources.
set -e
T=target
rm -rf $T/aarx $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aarx $T/classes $T/generated-sources/r $T/generated-sources/aidl
RES="" PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aarx/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$p"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done
