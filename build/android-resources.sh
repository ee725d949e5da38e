#!/usr/bin/env bash
# Unzips the AARs that Maven copied into target/aars (the app's) and target/test-aars
# (Robolectric's), puts their classes into target/aar-classes and target/test-aar-classes, and runs
# Debian's aapt over the app's resources and theirs: an R class for the app and for every library
# package, and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aar-classes $t/test-aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/test-aar-classes $t/generated-sources/r

res=()
pkgs=()
unpack() { # unpack <aar> <classes dir>
    local d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    # The androidx AARs come only with Google Play services 17; their resources redefine the
    # support library's attributes in other formats, which aapt refuses, so only their classes go in.
    if [ "$2" = $t/aar-classes ] && [[ "$(basename "$1")" != androidx.* ]]; then
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
for aar in $t/aars/*.aar; do unpack "$aar" $t/aar-classes; done
for aar in $t/test-aars/*.aar; do unpack "$aar" $t/test-aar-classes; done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r \
    -F $t/resources.ap_
