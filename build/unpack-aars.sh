#!/usr/bin/env bash
# Puts each AAR's classes (and libs/*.jar) where android-maven-plugin's classpath placeholders point,
# then runs Debian's aapt once over our resources and the AARs' resources to make every R class.
set -euo pipefail
T=target
rm -rf "$T/aar" && mkdir -p "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=() packages=()
for aar in $(find "$T/aars" -name '*.aar' | sort); do
    rel=${aar#"$T/aars/"}                       # group/path/artifact/version/file.aar
    version=$(basename "$(dirname "$rel")")
    artifact=$(basename "$(dirname "$(dirname "$rel")")")
    group=$(dirname "$(dirname "$(dirname "$rel")")")
    prefix=$(echo "$group" | tr '/' '\n' | cut -c1 | tr -d '\n')
    dir="$T/aar/${prefix}_${artifact}_${version}"
    unzip -qo "$aar" -d "$dir"
    placeholder="$T/unpacked-libs/${prefix}_${artifact}_${version}/classes.jar"
    mkdir -p "$(dirname "$placeholder")"
    cp "$dir/classes.jar" "$placeholder"
    [ -d "$dir/libs" ] && cp -r "$dir/libs" "$(dirname "$placeholder")/"
    # React Native's resources need appcompat; its code reads none of them here.
    if [ -d "$dir/res" ] && [ "$artifact" != react-native ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brentvatne.react
EOF
