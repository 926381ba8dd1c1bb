#!/bin/sh
# Generates R for the app and for every AAR that has resources, and the resource package Robolectric reads.
# $1: project root, $2: build directory
set -e
root=$1; target=$2
res="-S $root/src/main/res"; pkgs=""
for lib in "$target"/aar/*/; do
  [ -d "$lib/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs${pkgs:+:}$pkg"
  res="$res -S $lib/res"
done
mkdir -p "$target/generated-sources/r"
assets=""
[ -d "$root/src/main/assets" ] && assets="-A $root/src/main/assets"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" $res $assets --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
