#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar-SCOPE and puts their classes on the class path
# (main: target/classes, test: target/aar-test-classes, which Surefire adds); for main, Debian's
# aapt then makes R for the app and every library, and the resource package that Robolectric reads.
set -euo pipefail
target=$1 scope=$2
out=$target/classes
[ "$scope" = test ] && out=$target/aar-test-classes
mkdir -p "$out" "$target/assets"
res=() packages=()
for aar in "$target/aar-$scope"/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
[ "$scope" = main ] || exit 0
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
