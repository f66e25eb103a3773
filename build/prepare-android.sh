#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes the
# R classes and the resource apk with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res $T/test-classes/com/android/tools
extra=(com.skt.tid com.velderia.cellfie.entry)
res=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd $T/classes && jar xf "$dir/classes.jar"); fi
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && (cd $T/classes && jar xf "$j"); done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    out=$T/aar-res/$name
    if [ ! -d "$out" ]; then
      cp -r "$dir/res" "$out"
      # Debian's aapt1 reads neither <id name=".."/> nor android:lStar.
      find "$out" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' -e 's#</id>##g' \
        -e '/android:lStar/d' -e 's# android:lStar="[^"]*"##g' {} +
    fi
    res+=(-S "$out"); extra+=("$pkg")
  fi
done
rm -f $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA
pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I $FW -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_
# com.jalverex.adtauthsdk keeps its own R.java in src (ids pinned by res/values/public.xml).
rm -rf $T/generated-sources/r/com/jalverex
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.skshieldus.skcs
P
