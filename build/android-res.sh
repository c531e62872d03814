#!/usr/bin/env bash
# Called by pom.xml (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# <target>/aars/{main,test}: classes.jar (and libs/*.jar) of main AARs go into target/classes,
# of test-only AARs (androidx.test:monitor) into target/aar-test-classes (surefire's extra class
# path). Then one aapt (v1) run over the app's res and every AAR's res writes
# the R sources (co.pelrovel.R + an R for each AAR's package) and target/app.ap_.
# Usage: bash build/android-res.sh <project.build.directory> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
TARGET=${1:-target}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir of .aar files, $2 = class output dir; prints "package<TAB>resdir" per AAR
  local aar name dir jar pkg rc
  mkdir -p "$2"
  shopt -s nullglob
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$TARGET/aar-unpacked/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      rc=0; unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || rc=$?
      case $rc in 0|1|11) ;; *) echo "unzip $jar failed ($rc)" >&2; exit 1 ;; esac  # 1/11: empty jar
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    printf '%s\t%s\n' "$pkg" "$dir/res"
  done
}

LIST="$TARGET/aar-unpacked.txt"
mkdir -p "$TARGET/aar-unpacked"
unpack "$TARGET/aars/main" "$TARGET/classes" > "$LIST"
rm -rf "$TARGET/aar-test-classes"
unpack "$TARGET/aars/test" "$TARGET/aar-test-classes" > /dev/null

args=(package -f -m --auto-add-overlay
      -M src/main/AndroidManifest.xml
      -S src/main/res)
pkgs=()
while IFS=$'\t' read -r pkg res; do
  [ -n "$pkg" ] && [ "$pkg" != co.pelrovel ] && pkgs+=("$pkg")
  if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then args+=(-S "$res"); fi
done < "$LIST"
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi

rm -rf "$TARGET/generated-sources/r"
mkdir -p "$TARGET/generated-sources/r"
aapt "${args[@]}" -I "$FRAMEWORK" -J "$TARGET/generated-sources/r" -F "$TARGET/app.ap_"
