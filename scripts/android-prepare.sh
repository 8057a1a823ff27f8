#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the classes of the AndroidX AARs
# (copied by maven-dependency-plugin into target/aar) onto the class paths, and links the app's and
# the AARs' resources with Debian's aapt2 into R.java and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/android-prepare.stamp
inputs=$(cat "$root/src/main/AndroidManifest.xml" "$0"; find "$root/src/main/res" "$root/src/main/assets" "$target/aar" -type f 2>/dev/null || true -printf '%p %T@\n' | sort)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$(echo "$inputs" | sha1sum)" ]; then exit 0; fi
command -v aapt2 >/dev/null && [ -f "$framework" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r" "$target/res-compiled"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/res-compiled"
packages=()
zips=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $scope = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's framework-res is API 29: it has no android:lStar.
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
      aapt2 compile --dir "$dir/res" -o "$target/res-compiled/$name.zip"
      zips+=("-R" "$target/res-compiled/$name.zip")
    fi
  done
done
aapt2 compile --dir "$root/src/main/res" -o "$target/res-compiled/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# framework-res is API 29: android:dataExtractionRules (API 31) can't be linked against it, so the
# linked copy of the manifest leaves that one attribute out.
sed '/android:dataExtractionRules/d' "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt2 link -I "$framework" --manifest "$target/AndroidManifest.xml" \
  -o "$target/resources.apk" --java "$target/generated-sources/r" --auto-add-overlay \
  --stable-ids "$root/scripts/stable-ids.txt" --extra-packages "$extra" \
  $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") "${zips[@]}" -R "$target/res-compiled/app.zip"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ru.talsanor.cases
PROPS
echo "$inputs" | sha1sum > "$stamp"
