#!/usr/bin/env bash
# Build step for the Android parts that Maven can't handle (run by the pom in generate-sources):
# unpacks each AAR's classes onto the class path (test AARs onto the test class path), unpacks the
# pull-to-refresh apklib's sources, and has aapt write every R class and the resource package
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
res=(-S "$base/src/main/res")
packages=()

unpack() { # archive, folder
  rm -rf "$2" && mkdir -p "$2" && unzip -qo "$1" -d "$2"
}

for file in "$aar"/main/*.aar "$aar"/main/*.apklib; do
  dir=$aar/unpacked/$(basename "$file")
  unpack "$file" "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

# The apklib ships sources; the web view and extras need android.util.FloatMath, which SDK 35 lacks.
pulltorefresh=$aar/pulltorefresh
rm -rf "$pulltorefresh" && mkdir -p "$pulltorefresh"
cp -r "$aar"/unpacked/*library-*.apklib/src "$pulltorefresh/"
rm -rf "$pulltorefresh"/src/com/handmark/pulltorefresh/library/PullToRefreshWebView*.java \
       "$pulltorefresh"/src/com/handmark/pulltorefresh/library/extras

mkdir -p "$target/test-classes/com/android/tools"
for file in "$aar"/test/*.aar; do
  dir=$aar/unpacked/$(basename "$file")
  unpack "$file" "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dise.com.mumble
PROPERTIES
