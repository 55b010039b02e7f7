#!/usr/bin/env bash
# Opens the AARs that maven-dependency-plugin copied to target/aars: their classes go on the class
# path (target/classes, or target/test-classes for the test-only androidx.test ones), their res
# folders and manifests feed Debian's aapt, which makes R for the app and for each AAR package and
# links the resources Robolectric loads (found through com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */androidx/test/*) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
        unzip -p "$aar" classes.jar > "$t/aar-res/$name.jar"
        unzip -qo "$t/aar-res/$name.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
    fi
    unzip -qo "$aar" AndroidManifest.xml 'res/*' -d "$t/aar-res/$name" 2> /dev/null || true
    if [ -d "$t/aar-res/$name/res" ]; then
        res+=(-S "$t/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 28 \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.obberel.sensorfusioninference
EOF
