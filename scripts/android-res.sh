#!/usr/bin/env bash
# Android resource/AAR step for a plain-Maven build; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AAR files to target/aars (app) and target/test-aars (all scopes).
#  1. explodes every app AAR to target/aar-exploded/<name>/ and merges its classes.jar (+ libs/*.jar)
#     into target/classes, so javac and surefire see the classes;
#  2. merges the classes of test-only AARs (androidx.test:monitor, from robolectric) into target/test-classes;
#  3. runs aapt once over src/main/res + every AAR's res/ -> target/generated-sources/r/**/R.java
#     (app package + every library package whose R class is referenced by library code + extra packages)
#     and target/resources.ap_ (resources.arsc + compiled XML, read by Robolectric via test_config.properties).
# usage: android-res.sh BASEDIR TARGET_DIR JAVA_HOME [AAPT] [FRAMEWORK_RES_APK] [EXTRA_PACKAGES(colon-separated)]
set -euo pipefail
BASEDIR=$1
TARGET=$2
JAVA_HOME_DIR=$3
AAPT=${4:-aapt}
FRAMEWORK=${5:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${6:-}

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

# unzip is ~20x faster than one `jar` JVM per archive; jar (always in the JDK) is the fallback
if command -v unzip >/dev/null; then
  unjar() { mkdir -p "$2"; unzip -qo "$1" -d "$2"; }
else
  JAR="$JAVA_HOME_DIR/bin/jar"; [ -x "$JAR" ] || JAR=jar
  unjar() { mkdir -p "$2"; (cd "$2" && "$JAR" xf "$1"); }
fi

EXPLODED="$TARGET/aar-exploded"
GEN="$TARGET/generated-sources/r"
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
shopt -s nullglob

res_args=()
pkgs=()
naar=0
for aar in "$TARGET"/aars/*.aar; do
  naar=$((naar + 1))
  d="$EXPLODED/$(basename "$aar" .aar)"
  unjar "$aar" "$d"
  if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$TARGET/classes"; fi
  for lib in "$d"/libs/*.jar; do unjar "$lib" "$TARGET/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
for aar in "$TARGET"/test-aars/*.aar; do
  [ -f "$TARGET/aars/$(basename "$aar")" ] && continue      # already merged into target/classes
  d="$EXPLODED/test-only/$(basename "$aar" .aar)"
  unjar "$aar" "$d"
  if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$TARGET/test-classes"; fi
  for lib in "$d"/libs/*.jar; do unjar "$lib" "$TARGET/test-classes"; done
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# aapt (v1) rejects a layout referencing an id (@id/x) declared further down; rewrite it to @+id/x
# in the exploded copies.
for v in "$EXPLODED"/*/res/layout*/*.xml; do
  if grep -q '"@id/' "$v"; then sed -i 's#"@id/#"@+id/#g' "$v"; fi
done

# --extra-packages: every AAR package whose R class is referenced by AAR bytecode (one grep pass over
# target/classes, skipping R classes compiled by an earlier build), plus EXTRA_PACKAGES from the pom.
printf '%s/R$\n' "${pkgs[@]//.//}" > "$EXPLODED/r-patterns.txt"
used=$(grep -rhoaF --include='*.class' --exclude='R.class' --exclude='R$*.class' \
         -f "$EXPLODED/r-patterns.txt" "$TARGET/classes" | sed 's#/R\$$##; s#/#.#g' | sort -u || true)
extra=$(printf '%s\n' $used ${EXTRA_PACKAGES//:/ } | sort -u | paste -sd: -)
echo "android-res.sh: $naar AARs; aapt over src/main/res + $(( ${#res_args[@]} / 2 )) AAR res dirs; extra R packages: $extra"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -A "$BASEDIR/src/main/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
