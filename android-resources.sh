#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that Maven copied to
# target/aars, then makes R and the resource package with Debian's aapt, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# classes.jar of each AAR: the app's into the output classes, the tests' into the test classes
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for a in "$t/aars/$scope"/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    (cd "$out" && jar xf "$d/classes.jar")
  done
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar/appcompat-v7-25.3.1/res" \
  --extra-packages android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/androidtts.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/androidtts.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.evvotor.androidtts
EOF
