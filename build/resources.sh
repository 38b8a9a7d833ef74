#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes in target/classes, links the
# app's res with theirs through Debian's aapt into target/resources.apk (which Robolectric loads)
# and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $t/classes; fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt knows no <id name="x"/> tag; <item type="id"/> is the same.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.apk
# The project's own two R classes are the ones compiled.
rm -f $t/generated-sources/r/com/evvalin/classroommonitor/R.java $t/generated-sources/r/androidx/fragment/R.java
