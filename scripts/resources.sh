#!/bin/bash
# Compiles the app's resources with Debian's aapt, as the Android build would, for Robolectric:
# unpacks each AAR that Maven copied to target/aars (classes onto target/classes), writes R.java
# for the app and every library package, packs res/, the manifest and assets/ into one resource
# apk, and points Robolectric at it through com/android/tools/test_config.properties.
# Usage: resources.sh AAPT FRAMEWORK_RES_APK
set -e
AAPT=$1
FRAMEWORK=$2
TARGET=$PWD/target
rm -rf "$TARGET/aar" "$TARGET/generated-sources/r"
mkdir -p "$TARGET/aar" "$TARGET/generated-sources/r" "$TARGET/classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for AAR in "$TARGET"/aars/*.aar; do
  DIR=$TARGET/aar/$(basename "$AAR" .aar)
  mkdir -p "$DIR"
  (cd "$DIR" && jar xf "$AAR")
  if [ -f "$DIR/classes.jar" ]; then
    (cd "$TARGET/classes" && jar xf "$DIR/classes.jar")
  fi
  PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)")
  if [ -d "$DIR/res" ]; then
    RES_ARGS+=(-S "$DIR/res")
  fi
done
rm -rf "$TARGET/classes/META-INF"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.android.yunhuisou
EOF
