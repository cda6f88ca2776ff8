#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root, with Capacitor's src/main as $1.
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, where javac
# and surefire find them. Their res/ join the app's and Capacitor's in one resource apk linked by
# Debian's aapt against API 34 (target/link-platform.jar), which Robolectric loads; aapt also writes
# the R classes of the library packages. The app's own R stays the committed src/main/java one.
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r"

res_args=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 doesn't know AAPT2's short <id name=".."/> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
    -I "$target/link-platform.jar" \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
