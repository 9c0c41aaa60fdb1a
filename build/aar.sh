#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar/{main,test} on the class path and makes R:
# each classes.jar is unpacked into target/classes (test-only AARs into target/test-classes),
# aapt packages the app's resources with the AARs' into R.java files and target/resources.ap_,
# and Robolectric is told where the manifest and that package are.
set -euo pipefail
target=$1 main=$2
out=$target/aar/unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$out/$name" ] && continue
  classes=$target/classes
  [[ $aar == */test/* ]] && classes=$target/test-classes
  unzip -q -o "$aar" -d "$out/$name"
  [ -f "$out/$name/classes.jar" ] && unzip -q -o "$out/$name/classes.jar" -d "$classes"
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    find "$out/$name/res" -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$out/$name/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$target/classes/module-info.class" "$target/test-classes/module-info.class"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bralalix.oripa_android_prod
PROPS
