#!/usr/bin/env bash
# Android's build step for Maven: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes), and runs Debian's aapt to
# write R for the app and for each library package, and the resources apk that Robolectric loads.
# Usage: android-res.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/../.."
target=$PWD/target
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects these two forms that newer build tools accept.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
# Where Robolectric finds the manifest and the resources.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.bravara.simpleintervaltimer
PROPS
