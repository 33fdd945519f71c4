#!/bin/bash
# Android resources and AAR classes for the Maven build; pom.xml runs it (exec-maven-plugin) in
# generate-sources, after maven-dependency-plugin has copied every AAR dependency to target/aar.
# Out: target/app.ap_       resources APK (app + libraries) that Robolectric loads (test_config.properties)
#      target/classes/      the AARs' classes, and R classes for the app and for every library with resources
# Needs: aapt2 and framework-res.apk (API 29) from Debian's packages aapt and android-framework-res; unzip; javac.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt2 >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "res.sh: needs Debian's packages: apt-get install aapt android-framework-res" >&2; exit 1
fi
T=target
rm -rf "$T/aar-x" "$T/flat" "$T/r-src" "$T/classes"
mkdir -p "$T/aar-x" "$T/flat" "$T/r-src" "$T/classes"

packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); x="$T/aar-x/$name"
  unzip -q "$aar" -d "$x"
  # Maven puts no AAR on a class path: their classes go into target/classes.
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  # A library with resources (a non-empty R.txt) reads them through its own R class.
  [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # framework-res.apk is API 29: drop resource folders for API 30 and later (Material's dynamic
    # colours), and turn core's <attr name="android:lStar"/> (API 31) into a local attribute, which
    # keeps the field R.styleable.ColorStateListItem_android_lStar that core's classes read.
    find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    [ -f "$x/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$x/res/values/values.xml"
    aapt2 compile --dir "$x/res" -o "$T/flat/$name.zip"
  fi
done
aapt2 compile --dir "${APP_RES:-src/main/res}" -o "$T/flat/app.zip"

# Libraries as overlays, the app's resources last so that they win.
overlays=()
for f in "$T"/flat/*.zip; do [ "$f" = "$T/flat/app.zip" ] || overlays+=(-R "$f"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$T/app.ap_" -I "$FRAMEWORK" --custom-package com.galvira.auroraboard --manifest src/main/AndroidManifest.xml "${assets[@]}" \
  --auto-add-overlay "${overlays[@]}" -R "$T/flat/app.zip" \
  --java "$T/r-src" --non-final-ids --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-src" -name R.java)
rm -rf "$T/aar"   # copied anew by each build, so that no AAR of an older version lingers
