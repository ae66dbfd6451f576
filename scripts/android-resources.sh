#!/usr/bin/env bash
# Builds the Android side that Gradle would: unpacks the AARs (classes onto the class path, res
# kept for aapt), runs Debian's aapt over the app's, Capacitor's and the AARs' resources to make
# R.java and target/resources.ap_, and writes Robolectric's test_config.properties.
# Usage: android-resources.sh BASEDIR TARGETDIR CAPACITOR_MAIN_DIR
set -euo pipefail
base=$1 target=$2 capacitor=$3
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r" "$target/merged-assets" "$target/aapt"
mkdir -p "$work/main" "$work/test" "$target/aapt" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/merged-assets"

res_args=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # The test scope holds the main AARs too; only the test-only ones go to test-classes.
        [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$work/$scope/$name
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        [ "$scope" = test ] && continue
        # aapt v1 rejects <id name="x"/> in value files.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
        fi
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages="$packages:$package"
    done
done

cp -r "$capacitor/assets/." "$target/merged-assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"

# framework-res.apk is API 29, which lacks the Android 14 service type "specialUse": aapt gets a
# copy without it (Robolectric and the device read the manifest itself).
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt/AndroidManifest.xml" \
    -I "$framework" \
    "${res_args[@]}" \
    -A "$target/merged-assets" \
    -J "$target/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talsaria.protocol
CONFIG
