#!/usr/bin/env bash
# Explodes AAR dependencies, compiles resources with aapt (R.java + resources.ap_)
# and writes Robolectric's build-system config (com/android/tools/test_config.properties).
#
# Usage: android-prepare.sh <basedir> <build-dir>
#   <build-dir>/aar/main.classpath  ':'-separated list of compile/runtime AARs (dependency:build-classpath, tree order)
#   <build-dir>/aar/test.classpath  ':'-separated list of test-only AARs (classes only)
# Env overrides: AAPT (default: aapt), ANDROID_FRAMEWORK_RES (default: Debian's framework-res.apk)
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AAR=$BUILD/aar
GEN=$BUILD/generated-sources/r
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes
APK=$BUILD/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { # first package="..." attribute of a manifest
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1
}

# explode <classpath-file> <dest-dir> <classes-dir>: unzip each AAR (prefix keeps tree order and
# avoids clashes such as android.arch.core:runtime vs android.arch.lifecycle:runtime), then unzip
# its classes.jar and libs/*.jar into <classes-dir> so javac and surefire see them.
explode() {
  local list=$1 dest=$2 classes=$3 i=0 aar d jar
  rm -rf "$dest"; mkdir -p "$dest" "$classes"
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true  # file has no trailing newline
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    i=$((i + 1))
    d=$(printf '%s/%03d-%s' "$dest" "$i" "$(basename "$aar" .aar)")
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"   # each classes.jar brings one; not ours
}

explode "$AAR/main.classpath" "$AAR/main" "$CLASSES"
explode "$AAR/test.classpath" "$AAR/test" "$TEST_CLASSES"

APP_PKG=$(manifest_package "$MANIFEST")
res_args=()
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")
pkgs=()
for d in "$AAR"/main/*/; do
  d=${d%/}
  # -S order = priority: app first, then libraries in dependency-tree order (consumer before producer)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class is needed for every library that declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(manifest_package "$d/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [[ " ${pkgs[*]-} " != *" $p "* ]]; then pkgs+=("$p"); fi
  fi
done
# the app's own copy of ShapeOfView (com.github.florent37.shapeofview) reads its styleables from an R of that package
pkgs+=(com.github.florent37.shapeofview)
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")

rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]-}")
[ -n "${ANDROID_PREPARE_VERBOSE:-}" ] && set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" -F "$APK" ${extra:+--extra-packages "$extra"}
{ set +x; } 2>/dev/null

# Robolectric "build system API" (what AGP writes for unitTests.includeAndroidResources=true);
# RobolectricTestRunner.loadBuildSystemApiProperties() reads it from the test classpath.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
if [ -n "${ANDROID_PREPARE_VERBOSE:-}" ]; then
  echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs, R packages: $APP_PKG${extra:+:$extra}"
fi
