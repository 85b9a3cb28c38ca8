#!/bin/sh
# Makes com.acis.guides.R and every library's R with Debian's aapt, the resource APK that
# Robolectric loads, and the test_config.properties that points Robolectric at it.
# $1: project root, $2: unpacked AARs (android-libs/target/aar), $3: this module's target dir.
set -e
root=$1; aars=$2; t=$3
rdir="$t/generated-sources/r"
rm -rf "$rdir" && mkdir -p "$rdir" "$t/test-classes/com/android/tools"
res="-S $root/src/main/res"
pkgs=""
for d in "$aars"/*; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" $res -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$t/resources.ap_" \
  --extra-packages "$pkgs"
# core 1.8 reads R.styleable.ColorStateListItem_android_lStar, which aapt v1 does not make.
find "$rdir" -name R.java | while read -r f; do
  sed -i 's/^\( *\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$f"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.acis.guides
PROPS
