#!/usr/bin/env bash
# Packages the app's resources with the support library AARs' resources (Debian's aapt), writes R.java for
# the app and each library package, and the resource APK and test_config.properties that Robolectric reads.
set -euo pipefail
main=$1 aars=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
res=(-S "$main/res") packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
PROPS
