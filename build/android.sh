#!/bin/bash
# Unpacks the served AARs (classes.jar into the output folder, so that they are on the compile and
# test class path; res/ for aapt), then makes R.java for the app package, its layers and the AAR
# libraries, and target/app.apk (the packed resources, manifest and assets that Robolectric
# reads). Called by the pom (antrun): $1 the framework APK, $2 more aapt options (--debug-mode for the start).
set -e
cd "$(dirname "$0")/.."
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/generated-sources/r $T/classes $T/aar-classes
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $T/aar-classes
  fi
done
S=(-S src/main/res)
PKGS=net.jalsavo.basekit:net.jalsavo.papyrus:net.jalsavo.superapp
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && PKGS=$PKGS:$p
done
cp -r $T/aar-classes/. $T/classes/
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors ${2:+"$2"} -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I "$FW" -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/app.apk
# aapt writes no entries for folders, and Robolectric's AssetManager.list names a folder only from its
# entry (without, it gives the paths of the files deep inside instead of the folder's name).
(cd src/main && python3 -c 'import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as apk:
    for folder, _, _ in os.walk("assets"):
        if folder != "assets": apk.writestr(folder + "/", "")' ../../$T/app.apk)
