#!/usr/bin/env bash
# Unzips each AAR that Maven copied, puts its classes on the class path (test-only AARs on the test
# class path) and packages the app's resources with every AAR's resources through aapt, which writes
# R.java for the app and for every library package.
# Usage: aapt.sh BUILD_DIR AAPT FRAMEWORK_RES
set -e
bd=$1; aapt=$2; framework=$3
res=(); pkgs=()
rm -rf "$bd/aar"
for a in "$bd"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$bd/aar/$n"; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  case "$n" in monitor-*|espresso-*) dest="$bd/test-classes";; *) dest="$bd/classes";; esac
  mkdir -p "$dest"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/*'; fi
  done
  [ "$dest" = "$bd/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$bd/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -J "$bd/generated-sources/r" -F "$bd/resources.ap_" \
  --extra-packages "$extra"
