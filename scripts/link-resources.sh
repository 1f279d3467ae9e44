#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts each unpacked AAR's classes.jar into the build, merges the
# app's and Capacitor's assets, links all resources with Debian's aapt against framework-res.apk,
# generates the library R classes, and tells Robolectric where the linked app is.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out="$top/target"
cap="$top/node_modules/@capacitor/android/capacitor/src/main"
framework=/usr/share/android-framework-res/framework-res.apk
[ -d "$cap" ] || { echo "Capacitor is missing: run 'npm install' first" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$out/classes" "$out/android/assets" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"

res=(-S "$top/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for file in "$out"/aar/*.aar; do
    aar="${file%.aar}"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        # aapt reads ids only in their long form, <item type="id" name="x"/>, and its framework
        # (API 29) has no android:lStar: a local attr keeps R.styleable's android_lStar field.
        rm -rf "$aar/res-aapt" && cp -r "$aar/res" "$aar/res-aapt"
        find "$aar/res-aapt" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
        res+=(-S "$aar/res-aapt")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done

for file in "$out"/aar/test/*.aar; do
    unzip -p "$file" classes.jar > "$out/test-aar-classes.jar"
    (cd "$out/test-classes" && unzip -qo "$out/test-aar-classes.jar")
done

cp -r "$cap/assets/." "$top/src/main/assets/." "$out/android/assets/"
sed 's/\${applicationId}/com.syravia.sovereign/g' "$top/src/main/AndroidManifest.xml" > "$out/android/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$out/android/AndroidManifest.xml" -I "$framework" "${res[@]}" -A "$out/android/assets" \
    --extra-packages "$packages" -J "$out/generated-sources/aapt" -F "$out/android/resources.ap_"
# The app's own R is the given src/main/java/com/syravia/sovereign/R.java; public.xml pins its ids.
rm -f "$out/generated-sources/aapt/com/syravia/sovereign/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/android/AndroidManifest.xml
android_merged_assets=$out/android/assets
android_resource_apk=$out/android/resources.ap_
android_custom_package=com.syravia.sovereign
PROPS
