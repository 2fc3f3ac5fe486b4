#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies
# copied every AAR of the resolved tree to target/aar/{main,test}/<groupId>.<artifactId>-<version>.aar
#  1. AAR classes -> target/classes (main) / target/test-classes (test-only AARs)
#  2. aapt: R.java for the app, the extra app package and every AAR package + a resources apk (.ap_)
#  3. test_config.properties so Robolectric (binary resources mode) finds the .ap_ and the manifest
set -euo pipefail
# the filtered app sources (target/app-src) are copied afresh after this script, in the same phase
rm -rf target/app-src
T=target
AAR=$T/aar
GEN=$T/generated-sources/r
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets
EXTRA_APP_PACKAGES=${EXTRA_APP_PACKAGES:-me.zaltato.android}
# framework resources to link against: resources.arsc + AndroidManifest.xml of android-all 13 (API 33),
# repacked because the android-all jar is a zip64 that aapt2 cannot open. API 33 knows android:lStar etc.;
# android-all 14's arsc makes Debian's aapt2 2.19 segfault on any @android:drawable/ reference, 15's does not load.
FRAMEWORK_JAR=$T/framework/android-framework.jar
FRAMEWORK=$T/framework/android-framework.apk
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

# skip everything when neither the AARs nor the app's res/manifest changed since the last run
SIG=$( (cat "$AAR"/main/*.aar "$AAR"/test/*.aar 2>/dev/null | md5sum; \
        find "$APP_RES" "$APP_ASSETS" "$MANIFEST" tools -type f -exec md5sum {} + | sort) | md5sum | cut -d' ' -f1)
if [ -f "$T/android-prepare.sig" ] && [ "$(cat "$T/android-prepare.sig")" = "$SIG" ] && [ -f "$T/app.ap_" ]; then
  echo "android-prepare: up to date"; exit 0
fi

# the AAR set or res changed: start the class output dirs afresh (this runs in generate-sources, before
# any compile or resource copy), so classes of AARs no longer in the pom do not linger
rm -rf "$T/classes" "$T/test-classes" "$AAR"/main/*/ "$AAR"/test/*/
mkdir -p "$T/classes" "$T/test-classes"

if [ ! -f "$FRAMEWORK" ] || [ "$FRAMEWORK_JAR" -nt "$FRAMEWORK" ]; then
  rm -rf "$T/framework/x" && mkdir -p "$T/framework/x"
  (cd "$T/framework/x" && unzip -qo ../android-framework.jar resources.arsc AndroidManifest.xml && jar cfM0 ../android-framework.apk resources.arsc AndroidManifest.xml)
fi

# 0. unzip each copied .aar into a folder of the same name (classes.jar, libs/, res/, AndroidManifest.xml)
for a in "$AAR"/main/*.aar "$AAR"/test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  fi
done

unpack_classes() { # $1 = aar dir root, $2 = destination
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # drop unzip's 'caution: excluded filename not matched' noise, keep other messages and its exit code
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
        'module-info.class' 'META-INF/versions/*' -d "$2" 2>&1 >/dev/null \
        | { grep -v '^caution: excluded filename not matched' >&2 || true; }
    done
  done
}
[ -d "$AAR/main" ] && unpack_classes "$AAR/main" "$T/classes"
[ -d "$AAR/test" ] && unpack_classes "$AAR/test" "$T/test-classes"

# resources: aapt2 (Debian's aapt v1 rejects <id> tags and repeated attrs in today's AARs)
python3 tools/expand-macros.py "$AAR"/main/*/res   # aapt2 2.19 predates <macro>
# resources for API 34+ only (material's values-v34 names android:color/system_*_dark of API 34) cannot link
# against API 33; on SDK 35 Robolectric then uses the next best qualifier (values-v31 ...)
rm -rf "$AAR"/main/*/res/*-v3[4-9] "$AAR"/main/*/res/*-v3[4-9]-*
FLAT=$T/aapt2; rm -rf "$FLAT"; mkdir -p "$FLAT"
R_ARGS=()
PKGS=()
for d in "$AAR"/main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
    R_ARGS+=(-R "$FLAT/$n.zip")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
aapt2 compile --dir "$APP_RES" -o "$FLAT/app.zip"
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' $EXTRA_APP_PACKAGES | sort -u | paste -sd: -)
rm -rf "$GEN" && mkdir -p "$GEN"
aapt2 link -o "$T/app.ap_" -I "$FRAMEWORK" --manifest "$MANIFEST" --java "$GEN" \
  -A "$APP_ASSETS" --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} "${R_ARGS[@]}" "$FLAT/app.zip"
# the app keeps its own tv.zaltato.android.Manifest (permission names) in src/main/java
find "$GEN" -name Manifest.java -delete
# one R per AAR package with only the symbols of its R.txt (ids from the app's R)
python3 tools/lib-r.py "$GEN" "$APP_PACKAGE" "$AAR"/main/*/

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "$SIG" > "$T/android-prepare.sig"
