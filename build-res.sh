#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the support-library AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes), runs Debian's aapt once over the app's and the AARs' resources to make R and
# the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
T=$top/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$T/classes" && jar xf "$dir/classes.jar"); fi
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$T/classes" && jar xf "$lib"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$T/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.evnevio.cakmadae
PROPS
