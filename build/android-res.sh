#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): the Android parts that Maven has no plugin for.
# 1. Unpacks each library AAR that maven-dependency-plugin copied to target/aars/{main,test}; puts its classes.jar
#    (and libs/*.jar) into target/classes (main) or target/test-classes (test), so javac and the tests see them.
# 2. Links src/main/res with every main library's res/ using Debian's aapt2 (package aapt) against Debian's
#    framework-res.apk (package android-framework-res, API 29): R.java for it.versus.vpn and for each library package
#    -> target/generated-sources/r; resource apk (with merged assets) -> target/android/resources.ap_.
# 3. Writes com/android/tools/test_config.properties into target/test-classes: Robolectric reads the app's
#    manifest, linked resources and assets through it.
set -euo pipefail
base=$(cd "${1:?usage: android-res.sh BASEDIR}" && pwd)
t="$base/target"
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$t/aars/unpacked" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/aars/unpacked" "$t/android/flat" "$t/android/assets" "$t/generated-sources/r" \
    "$t/classes" "$t/test-classes/com/android/tools"

overlays=()
packages=()
for scope in main test; do
    [ "$scope" = main ] && out="$t/classes" || out="$t/test-classes"
    for aar in "$t/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        d="$t/aars/unpacked/$name"
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null
        done
        [ "$scope" = main ] || continue
        [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/android/assets/"
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            aapt2 compile --dir "$d/res" -o "$t/android/flat/$name.zip"
            overlays+=(-R "$t/android/flat/$name.zip")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/android/assets/"

# The app's own resources go last: as the last overlay they win over the libraries' ones.
aapt2 compile --dir "$base/src/main/res" -o "$t/android/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link --auto-add-overlay -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    "${overlays[@]}" -R "$t/android/flat/app.zip" -A "$t/android/assets" \
    --java "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} -o "$t/android/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_merged_assets=$t/android/assets
android_custom_package=it.versus.vpn
PROPS
