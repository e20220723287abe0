#!/usr/bin/env bash
# The Android build steps Maven lacks: R and BuildConfig with Debian's aapt, and the resource package (with
# the AARs' assets) that Robolectric loads. The AARs are unpacked by build/android-libs.
# Called by app/pom.xml: android.sh <target dir> <project root> <flavor>
set -euo pipefail
target=$1 root=$2 flavor=$3
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$root"/build/android-libs/target/aar/*/; do
    if [ -d "$aar"res ]; then
        res+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
    if [ -d "$aar"assets ]; then cp -r "$aar"assets/. "$target/assets/"; fi
done
for aar in "$target"/test-aar/*.aar; do
    unzip -qo "$aar" classes.jar -d "$target/test-aar/${aar##*/}.d" && unzip -qo "$target/test-aar/${aar##*/}.d/classes.jar" -d "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/generated-sources/r/com/mivovel/counter/board/BuildConfig.java" <<JAVA
package com.mivovel.counter.board;

public final class BuildConfig {
    public static final String FLAVOR = "$flavor";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivovel.counter.board
PROPS
