#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:   aars.sh <basedir> <build dir> <R package>
# Input:  <build dir>/aar-main.list, aar-test.list  (':'-separated .aar paths in Maven resolution order,
#         written by maven-dependency-plugin:build-classpath with includeTypes=aar)
# Output: - each AAR unzipped to <build dir>/aar/<group-tail>_<artifact-version>/
#         - its classes.jar (+ libs/*.jar) unzipped into <build dir>/classes, or <build dir>/test-classes
#           for test-only AARs (androidx.test:monitor, ...): javac and surefire see them with no more config
#         - aapt (aapt1): src/main/res + every main AAR's res/ -> <build dir>/resources.ap_ and R.java for
#           the app (--custom-package) and each AAR package in <build dir>/generated-sources/r
set -euo pipefail
base=$1 out=$2 rpkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "aars.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

main=(); all=(); declare -A is_main=()
IFS=: read -r -a main < "$out/aar-main.list" || true
IFS=: read -r -a all  < "$out/aar-test.list" || true

unpack() {  # <aar> <classes dir>  -> sets $dir
  local aar=$1 classes=$2 name
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; touch "$dir/.unpacked"
  fi
  if [ ! -f "$classes/.aar-$name" ]; then
    mkdir -p "$classes"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
    done
    rm -f "$classes/META-INF/MANIFEST.MF"; touch "$classes/.aar-$name"
  fi
}

res=(-S "$base/src/main/res"); pkgs=(ag.gorod.tv)   # first -S wins; later ones are overlays
for aar in "${main[@]}"; do
  is_main[$aar]=1
  unpack "$aar" "$out/classes"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && [ "$p" != "$rpkg" ]; then pkgs+=("$p"); fi
done
for aar in "${all[@]}"; do
  if [ -z "${is_main[$aar]:-}" ]; then unpack "$aar" "$out/test-classes"; fi
done

assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
gen="$out/generated-sources/r"; tmp="$out/aapt-tmp"
rm -rf "$tmp"; mkdir -p "$tmp" "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" "${assets[@]}" \
  -J "$tmp" --custom-package "$rpkg" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/resources.ap_"
# copy R.java files only when changed, so that an unchanged build stays an incremental compile
(cd "$tmp" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$tmp/$f" "$gen/$f"; then mkdir -p "$(dirname "$gen/$f")"; cp "$tmp/$f" "$gen/$f"; fi
done
(cd "$gen" && find . -name R.java) | while read -r f; do
  if [ ! -f "$tmp/$f" ]; then rm -f "$gen/$f"; fi
done
rm -rf "$tmp"
