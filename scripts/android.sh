#!/usr/bin/env bash
# Android build steps that Maven lacks: puts the classes of the AndroidX AARs (copied to
# target/aar/{main,test} by maven-dependency-plugin) on the class path, and packages the app's
# and the libraries' resources with aapt into the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/aar/res"

unpack() { # aar dir, destination of its classes
  for aar in "$1"/*.aar; do
    [ "$1" != "$T/aar/main" ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    unzip -qo "$aar" classes.jar -d "$T/aar/x"
    unzip -qo "$T/aar/x/classes.jar" -d "$2"
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# Library resources, each with an R class of its own package (same ids as the app's table).
res=() pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d=$T/aar/res/$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  # aapt2's short <id name=".."/> is <item type="id" name=".."/> to aapt; android:lStar (API 31)
  # is newer than Debian's framework-res.
  [ -d "$d/res" ] && find "$d/res" -name 'values*.xml' -exec sed -i \
    -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"\/>/d' {} + \
    && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's framework-res predates the "microphone" service type: aapt gets the manifest without
# it, Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$T/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/aar"
# Each library's R is the table's R under its package; the app's R.java stays the project's file
# with its fixed ids.
rm -rf "$T/generated-sources/r"
for p in "${pkgs[@]}"; do
  mkdir -p "$T/generated-sources/r/${p//.//}"
  sed "s/^package ru\.rentezo\.app;/package $p;/" "$T/aar/R.java" \
    > "$T/generated-sources/r/${p//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.rentezo.app
PROPS
