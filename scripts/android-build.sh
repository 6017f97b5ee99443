#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aars/ (main, compile scope) and target/test-aars/ (test scope).
#  1. unzips each AAR to target/aars/<name>/ and its classes.jar (and libs/*.jar) into
#     target/classes (main) or target/test-aar-classes (test, added to surefire's class path);
#  2. runs Debian's aapt: R.java for the app and every library package, and target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
shopt -s nullglob
base=${1:?project dir}
target=${2:?build dir}
app_package=com.alronia.billfreeMerchant.app
framework=/usr/share/android-framework-res/framework-res.apk
cd "$base"

extract() { # <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$(realpath "$1")"); fi
}
unpack_aars() { # <dir of .aar files> <class output dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    extract "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$2"; fi
    done
  done
}
unpack_aars "$target/aars" "$target/classes"
unpack_aars "$target/test-aars" "$target/test-aar-classes"

res=(-S src/main/res)
packages=()
for dir in "$target"/aars/*/; do
  if [ -d "${dir}res" ]; then res+=(-S "${dir}res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vxF "$app_package" | sort -u | paste -sd:)
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
