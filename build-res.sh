#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, links all resources
# with Debian's aapt into target/resources.ap_ and R classes, and tells Robolectric where they are.
# Usage: build-res.sh <Capacitor's src/main>
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/aar-x" "$t/assets" "$t/lstar" "$t/resources.ap_"
mkdir -p "$t/aar-x" "$t/assets" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt1 wants <item type="id"> where newer tools write <id>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"

# android:lStar (API 31) is unknown to Debian's framework-res (API 29): a tiny include package adds it.
mkdir -p "$t/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101063f"/></resources>' \
  > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" -I "$framework" -I "$t/lstar/lstar.apk" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | grep -v ResourceType || true
[ -f "$t/resources.ap_" ]

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.brinovan.app
EOF
