#!/usr/bin/env bash
# Does what Gradle's Android plugin would: opens the AARs Maven copied to target/aar-files, puts their
# classes on the class path and links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the R classes. Run by the pom in generate-sources.
set -euo pipefail
T=target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$T/generated-sources/r" "$T/shim"
mkdir -p "$A/main" "$A/test" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/shim/res/values"

for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aar-files/$scope"/*.aar; do
    d=$A/$scope/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
done

# aapt v1 does not read aapt2's <id name="x"/>.
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# androidx.core uses android:lStar (API 31), which API 29's framework-res lacks: a one-attribute package.
cat > "$T/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$T/shim/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -I "$FRAMEWORK" -F "$T/shim.apk" 2> >(grep -v "ResourceType W" >&2)

res_args=()
packages=()
for d in "$A"/main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$T/shim.apk" -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> >(grep -v "ResourceType W" >&2)
# The app's own R.java (src/main/java) keeps its ids; public.xml pins them in resources.ap_.
rm -f "$T/generated-sources/r/com/prirozo/supplier/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prirozo.supplier
PROPS
