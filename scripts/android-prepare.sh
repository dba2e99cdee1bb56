#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
# class path (by extracting them into target/classes, or target/test-classes for
# test-only AARs), compiles the app's and the libraries' resources with aapt
# (R.java for the app package and every library package, plus a resource .ap_),
# and writes com/android/tools/test_config.properties for Robolectric.
#
# usage: android-prepare.sh <basedir> <build-directory> <app-package>
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
BUILD=$2
case "$BUILD" in /*) ;; *) BUILD="$BASEDIR/$BUILD" ;; esac
APP_PACKAGE=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

AAR_MAIN="$BUILD/aar/main"        # compile-scope AARs (copy-dependencies)
AAR_TEST="$BUILD/aar/test"        # all AARs incl. test scope (copy-dependencies)
UNPACKED="$BUILD/aar/unpacked"
CLASSES="$BUILD/classes"
TEST_CLASSES="$BUILD/test-classes"
GEN_SRC="$BUILD/generated-sources/aapt"
GEN_TEST_RES="$BUILD/generated-test-resources/robolectric"
RES_APK="$BUILD/resources.ap_"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"

rm -rf "$UNPACKED" "$GEN_SRC" "$GEN_TEST_RES"
mkdir -p "$UNPACKED" "$CLASSES" "$TEST_CLASSES" "$GEN_SRC" "$GEN_TEST_RES/com/android/tools"

# extract_jar JAR DEST: unzip a jar's classes (not its META-INF) into DEST
extract_jar() {
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then
    unzip -qo "$1" -x 'META-INF/*' -d "$2"
  else
    unzip -qo "$1" -d "$2"
  fi
}

res_args=()
packages=()
shopt -s nullglob
for aar in "$AAR_MAIN"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$UNPACKED/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && extract_jar "$dir/classes.jar" "$CLASSES"
  for lib in "$dir"/libs/*.jar; do extract_jar "$lib" "$CLASSES"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    res_args+=(-S "$dir/res")
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
  fi
done

# AARs needed only by tests (e.g. androidx.test:monitor from Robolectric)
for aar in "$AAR_TEST"/*.aar; do
  name=$(basename "$aar")
  [ -f "$AAR_MAIN/$name" ] && continue
  dir="$UNPACKED/test-${name%.aar}"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && extract_jar "$dir/classes.jar" "$TEST_CLASSES"
  for lib in "$dir"/libs/*.jar; do extract_jar "$lib" "$TEST_CLASSES"; done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# Where several -S folders define the same resource, the first one wins (aapt's -S rule),
# so the app's own res/ comes first and the libraries after it.
"$AAPT" package -f -m \
  --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$MANIFEST" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN_SRC" \
  -F "$RES_APK"

# aapt also writes Manifest.java when the manifest declares <permission>s; the app
# keeps its own checked-in copy, so drop the generated one.
find "$GEN_SRC" -name Manifest.java -delete

cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(ls "$AAR_MAIN"/*.aar | wc -l) AARs, R for $APP_PACKAGE:$extra"
