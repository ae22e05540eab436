#!/usr/bin/env bash
# Android build step that Gradle would do, run by Maven in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes),
# compiles the app's, Capacitor's and the AARs' resources and assets with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

RES=(-S src/main/res -S "$CAP/res")
PKGS=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt does not know the <id name="..."/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is src/main/java/com/priralia/web/R.java; res/values/public.xml keeps its ids.
rm -f "$T/generated-sources/r/com/priralia/web/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.priralia.web
EOF
