#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root: unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, compiles the app's and
# their resources with aapt into R.java and target/resources.ap_, and tells Robolectric where
# these are.
set -euo pipefail
target=$PWD/target
rm -rf "$target/aar/x"
packages=()
res=()
for scope in main test; do
    classes=$target/classes
    [ $scope = main ] || classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/x/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
        if [ $scope = main ]; then
            if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
# This aapt rejects <id name="x"/> in values files.
find "$target/aar/x" -path '*/res/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package tv.melnolia.android.box \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.melnolia.android.box
PROPERTIES
