#!/usr/bin/env bash
# The resource step of the build (called by Maven in generate-sources):
# unpacks every AAR that copy-dependencies put under target/aar/<scope>/<artifact>/,
# puts its classes on the class path (target/classes, or target/test-classes for test-scope AARs),
# then runs Debian's aapt once over the app's and every library's resources, making the R classes
# (the app's and each library's) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
target=$1
gen=$2
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=()
for aar in "$target"/aar/*/*/*.aar; do
  [ -e "$aar" ] || continue
  dir=$(dirname "$aar")
  scope=$(basename "$(dirname "$dir")")
  out=$dir/unpacked
  if [ ! -e "$out/.done" ]; then
    rm -rf "$out"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    # aapt1 rejects <id name="x"/> in values.xml (lifecycle, savedstate)
    for values in "$out"/res/values/values.xml; do
      [ -e "$values" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$values"
    done
    touch "$out/.done"
  fi
  if [ "$scope" = test ]; then classes=$target/test-classes; else classes=$target/classes; fi
  mkdir -p "$classes"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qq -o "$jar" -d "$classes" && rm -rf "$classes/META-INF"
  done
  if [ "$scope" != test ] && [ -d "$out/res" ]; then
    res_args+=(-S "$out/res")
    pkg=$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    packages+=("$pkg")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

# what Robolectric reads to find the manifest, the resources and the R package
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norsazo.cooper
PROPS
