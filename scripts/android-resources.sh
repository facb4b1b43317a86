#!/usr/bin/env bash
# Unpacks the AndroidX/material AARs that Maven leaves off the class path and makes R with Debian's aapt.
# Usage: android-resources.sh <build directory>   (run by exec-maven-plugin in generate-sources)
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar" "$out/generated-sources/r"
resdirs=() packages=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  dest="$out/test-classes"
  [[ -e "$out/aars/main/$name.aar" ]] && dest="$out/classes"
  if [[ ! -e "$dir/.done" ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -e $jar ]] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    touch "$dir/.done"
  fi
  if [[ $dest == "$out/classes" && -d "$dir/res" && -n "$(ls -A "$dir/res")" ]]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=it.brasabex.mobipos
PROPS
