#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, makes R for
# the app and the AARs with Debian's aapt, and tells Robolectric where the app's files are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  for aar in "$t/aar-$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
done

# aapt v1 can't read two forms that the AARs use.
res=() packages=()
for dir in "$t"/aar/main/*; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/' \
    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/' \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#' {} +
  res+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyletix.gs_911launcher
EOF
