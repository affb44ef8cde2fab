#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom in generate-sources: unpacks each AAR that
# Maven resolved (classes into target/classes, the test-only AARs' into target/test-aar-classes),
# runs aapt over the app's and the libraries' resources (an R class per package and the resource
# package), and writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $framework ] ||
  { echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$t/aars" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
i=0
for aar in $(tr ':' ' ' < "$t/aars-all.txt"); do
  i=$((i + 1))
  dir=$t/aars/$i   # numbered: two AARs share the name runtime-1.1.1.aar
  unzip -q -o "$aar" -d "$dir"
  if grep -qF "$aar" "$t/aars-main.txt"; then out=$t/classes; else out=$t/test-aar-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralvitec.trustdoc
CONFIG
