#!/usr/bin/env bash
# The Android part of the build, run by Maven (pom.xml, generate-sources) with the build folder as $1:
#  - unpacks each AAR that Maven copied to $1/aar: its classes.jar onto the class path
#    ($1/classes, or $1/test-classes for the test-only AARs), its res/ to aapt;
#  - aapt makes com.torterex.smarty.R (and the R classes of the AARs' own packages) from
#    src/main/res, and packs resources, assets and manifest into $1/resources.ap_ for Robolectric;
#  - builds the native gumi replacement (stubs/native) into $1/native.
set -euo pipefail
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_AARS=" monitor espresso-idling-resource "
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

res_dirs=(); packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  out="$T/classes"
  case "$TEST_AARS" in *" $name "*) out="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o -u "$dir/classes.jar" -d "$out"
  case "$TEST_AARS" in *" $name "*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# Robolectric finds the packed resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.torterex.smarty
PROPS

if [ -d stubs/native ]; then
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$T/native/libgumi.so" stubs/native/*.c
fi
