#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes where javac sees them,
# and links the app's and the libraries' resources with Debian's aapt (v1) against
# framework-res.apk: it writes R for family.locator.find (the manifest's package is the app id,
# family.locator.find.my.friends), family.locator.find.my.friends and each
# library package, the resource apk, and the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-libs" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"

unpack() { # $1 aar, $2 folder its classes go to
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  true
}

# SmartRefreshLayout's classes still use android.support names: jetify them to androidx
for a in "$T"/aars/refresh-layout-kernel-*.aar; do
  java -cp "$T/jetifier/*" scripts/Jetify.java "$a" "$T/jetified.aar" 2>"$T/jetify.log"
  if [ -f "$T/jetified.aar" ]; then mv "$T/jetified.aar" "$a"; fi   # none when already jetified
done

RES=() PKGS=family.locator.find.my.friends
for a in "$T"/aars/*.aar; do
  [ -e "$a" ] || continue
  unpack "$a" "$T/classes"
  d="$T/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes: <id name=x/> items, format= on re-declared android: attrs, forward @id refs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PKGS="$PKGS:$pkg"; fi
done
for a in "$T"/test-aars/*.aar; do
  if [ -e "$a" ] && [ ! -e "$T/aars/$(basename "$a")" ]; then unpack "$a" "$T/test-libs"; fi
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" --custom-package family.locator.find \
  --extra-packages "$PKGS"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=family.locator.find
PROPS
