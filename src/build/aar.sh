#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): unpacks every AAR dependency, puts its classes on
# the class path (target/classes), and makes the resource apk and the R classes with Debian's aapt.
# Usage: aar.sh TARGET_DIR FRAMEWORK_RES_APK AAR_PATHS(':'-joined)
set -euo pipefail
out=$1; framework=$2; aars=$3
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
packages=(); resdirs=()
IFS=':' read -r -a list <<< "$aars"
for aar in "${list[@]}"; do
  dir="$out/aar/$(echo "${aar#"$HOME"/}" | tr '/' '_')"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
# Debian's aapt (v1) reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra" "${resdirs[@]}"
javac -nowarn -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$out/resources.ap_
android_custom_package=com.zennelin.wearai
PROPS
