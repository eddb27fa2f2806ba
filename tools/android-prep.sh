#!/usr/bin/env bash
# Runs in Maven's initialize phase (maven-antrun-plugin), after maven-dependency-plugin copied the AARs.
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes (main) or target/test-classes (test-only),
#     which Maven always has on the compile / test class paths;
#  2. Debian's aapt (API 29 framework) compiles app + AAR resources into target/resources.ap_ and writes R.java for the
#     app and for every AAR package (--extra-packages) into target/generated-sources/r;
#  3. writes com/android/tools/test_config.properties into target/test-classes: Robolectric 4.18.1 reads only
#     android_merged_manifest, android_resource_apk (binary resources) and android_custom_package from it.
# usage: android-prep.sh <basedir> <target-dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars; resroot=$target/aar-res; gen=$target/generated-sources/r
mkdir -p "$aars" "$target/classes" "$target/test-classes"
for kind in main test; do
  out=$target/classes; [ $kind = test ] && out=$target/test-classes
  for f in "$target/aar-files/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=$aars/$(basename "$f" .aar)
    [ -e "$d/.done" ] && [ "$d/.done" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    touch "$d/.done"
  done
done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"
# --- resources
rm -rf "$resroot" "$gen"; mkdir -p "$resroot" "$gen"
args=(-S "$base/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$resroot/$n"; args+=(-S "$resroot/$n")
  fi
done
# Debian's aapt 10 (framework of API 29): (a) knows no framework attribute newer than API 29, so drop
# android:lStar (API 31, androidx.core); (b) rejects the <id name="x"/> shorthand: write <item type="id"/>
grep -rlE 'android:lStar' "$resroot" | xargs -r sed -i -E '/<attr name="android:lStar"[^>]*\/>/d;/<item name="android:lStar">[^<]*<\/item>/d;s/ android:lStar="[^"]*"//g'
grep -rlE '<id name=' "$resroot" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'pro.dorvelio.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pro.dorvelio.app
P
echo "android-prep: $(ls "$aars" | wc -l) AARs, $(ls "$resroot" | wc -l) with res, R.java for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
