#!/usr/bin/env bash
# Usage: android-resources.sh [build directory, default target]
# Unpacks the Android libraries (aar) that Maven copied to target/aars, puts their classes on the build's
# class path (target/classes, target/test-classes for test-scope ones), and links the app's and the libraries'
# resources with Debian's aapt2 into target/resources.ap_ and R classes under target/generated-sources/r.
# Then tells Robolectric where the manifest, resources and assets are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=${1:-$base/target}
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=/usr/share/android-framework-res/framework-res.apk
test_aars=" monitor "   # test-scope libraries: their classes go to test-classes
no_res=" support-fragment support-compat support-core-ui support-core-utils "   # classes only (for Glide 3)

mkdir -p "$target/unpacked" "$target/compiled-res" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r"
packages=()
libs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  artifact=${name%-*}
  dir=$target/unpacked/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
  fi
  classes=$target/classes
  case "$test_aars" in *" $artifact "*) classes=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-unpacked" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes"
    touch "$dir/.classes-unpacked"
  fi
  case "$no_res$test_aars" in *" $artifact "*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip=$target/compiled-res/$name.zip
    [ -f "$zip" ] || "$aapt2" compile --dir "$dir/res" -o "$zip"
    libs+=(-R "$zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

app_res=$target/compiled-res/app.zip
rm -f "$app_res"
app=()
if [ -d src/main/res ]; then
  "$aapt2" compile --dir src/main/res -o "$app_res"
  app=(-R "$app_res")
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "com.nurun.winnipegsun:${packages[*]}")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
"$aapt2" link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --java "$target/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  --min-sdk-version 21 --target-sdk-version 34 "${assets[@]}" "${libs[@]}" "${app[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.solvalor.barcelona
PROPS
