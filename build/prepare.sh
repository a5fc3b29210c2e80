#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs (classes onto the class path,
# res/ into the resource link), links the resources with Debian's aapt into R.java and a
# resource APK for Robolectric, and builds the JNI stand-ins from stubs/jni and the daemon
# stand-ins from stubs/daemons.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar-files/*.aar; do
  dir="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$T/classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt predates the <id> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"

aapt package -f --auto-add-overlay -m \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/jni/*.c; do
  gcc -shared -fPIC -O2 -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$T/native/lib$(basename "$c" .c).so" "$c"
done

# the helper daemons' stand-ins, executables named as the app finds them in its nativeLibraryDir
mkdir -p "$T/nativeLibraryDir"
for c in stubs/daemons/*.c; do
  gcc -O2 -o "$T/nativeLibraryDir/$(basename "$c" .c).so" "$c"
done

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.fendetor.client
PROPS
