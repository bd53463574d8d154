#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, runs Debian's aapt over the app's and the AARs'
# resources (R for each package, and the resource package that Robolectric loads).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/exploded $T/classes $T/generated-sources/r $T/classes/com/android/tools
res=() pkgs=com.garvolin.core:com.ralvono.common
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/exploded/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
rm -f $T/generated-sources/r/com/garvolin/Manifest.java  # the app holds its own com.garvolin.Manifest
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
