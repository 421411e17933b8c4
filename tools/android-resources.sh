#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with aapt:
# R for every package in target/generated-sources/r, the resource APK in target/resources.ap_,
# and Robolectric's test_config.properties in target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar-unpacked $t/generated-sources/r
res_args=() packages=()
for aar in $t/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not know the <id> tag
        [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    dest=$t/classes
    case "$name" in androidx.test.*) dest=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
manifest=src/main/AndroidManifest.xml
[ -f $manifest ] || exit 0
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M $manifest -S src/main/res "${res_args[@]}" --auto-add-overlay \
    ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $manifest | head -1)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$app_package
PROPS
