#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's and the AARs' resources with Debian's aapt into R sources and a resource APK, and writes
# the test config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar folder, class output folder
  local aar=$(ls "$1"/*.aar) x=$T/aar-x/$(basename "$1")
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  return 0
}
for d in $T/aar/main/*/; do unpack "$d" $T/classes; done
for d in $T/aar/test/*/; do unpack "$d" $T/test-classes; done

RES=(-S src/main/res)
PKGS=()
for x in $T/aar-x/*/; do
  [ -d "$x/assets" ] && cp -r "$x/assets/." $T/assets/
  [ -d "$x/res" ] || continue
  [ -n "$(ls -A "$x/res")" ] || continue
  # aapt v1 does not know three aapt2-only forms: rewrite them in the unpacked copies.
  find "$x/res" -path '*/values*/*.xml' -exec perl -0pi -e \
    's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
  find "$x/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  RES+=(-S "$x/res")
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1))
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/assets \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.calnotia.videorecorder.demo
PROPS
