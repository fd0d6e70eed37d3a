#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes), merges their assets with the
# app's, makes R and target/resources.ap_ with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $(find $T/aars -name '*.aar'); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for manifest in $(find $T/aars -name AndroidManifest.xml | sort); do
  d=$(dirname "$manifest")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  pkgs+=("$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)")
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.jaltenor.statusvideo
PROPS
