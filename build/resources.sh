#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, runs aapt over the app's, Capacitor's and the AARs'
# resources to make the resource APK that Robolectric loads and the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund --loglevel=error >&2
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  # aapt 1 knows neither the <id/> shorthand nor android:lStar (API 31).
  find "$dir/res" -path '*/values/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -rf target/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/r -F target/resources.ap_
# The app's own R is the committed one.
rm -r target/r/com/cynoria
