#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes in target/classes and makes R (and the
# resource apk Robolectric reads) with Debian's aapt from src/main/res and the support libraries' res.
set -euo pipefail
aars=target/aars
mkdir -p target/classes target/generated-sources/r target/aar-parts
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "target/aar-parts/$name"
    unzip -qo "target/aar-parts/$name/classes.jar" -d target/classes
done
res=()
for lib in appcompat-v7 support-compat coordinatorlayout; do
    unzip -qo "$aars/com.android.support.$lib.aar" 'res/*' -d "target/aar-parts/$lib"
    res+=(-S "target/aar-parts/$lib/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
