#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path, has Debian's aapt write R for the app
# and for each library with resources, and writes Robolectric's test config.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar"); }
done
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar")
done
res_args=()
for res in "$aars"/*/res; do
  [ -d "$res" ] && res_args+=(-S "$res")
done
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.google.android.gms.base:com.google.android.gms.common \
  -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.melmefen.slingshot
PROPS
