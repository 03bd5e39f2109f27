#!/usr/bin/env bash
# Run by Maven before compiling: brings Capacitor's Android library from npm, puts the AARs' classes
# on the class path (target/classes) and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into the resource apk and R classes that Robolectric and the compiler read.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-res $t/gen $t/assets
mkdir -p $t/aar-res $t/gen $t/assets $t/classes/com/android/tools
packages=com.getcapacitor.android
res=()
for aar in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt v1 reads neither <id name=".."/> nor android:lStar (API 31, newer than framework-res).
find $t/aar-res -path '*/res/values*/*.xml' -exec sed -i \
    -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' -e '/<attr name="android:lStar"\/>/d' {} +
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
    -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.apk
# The committed R.java is the app's R; androidx.core's code still reads the dropped lStar index.
rm $t/gen/com/bellalia/wonmakira/R.java
sed -i 's/\(int ColorStateListItem_lStar = \)\([0-9]*\);/&\n    public static final int ColorStateListItem_android_lStar = \2;/' $t/gen/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bellalia.wonmakira\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
