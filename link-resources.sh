#!/usr/bin/env bash
# Run by the Maven build (generate-sources): takes the classes and res out of the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, then links every resource with Debian's
# aapt into target/app-resources.ap_ and the R classes into target/generated-sources/r.
set -euo pipefail
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
mkdir -p target/aar/x target/classes target/test-classes target/generated-sources/r
args=() pkgs=()
for kind in main test; do
  out=target/classes; [ $kind = test ] && out=target/test-classes
  for aar in target/aar/$kind/*.aar; do
    dir=target/aar/x/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ $kind = test ] && continue
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand.
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
      args+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${args[@]}" \
  -A "$CAP/assets" -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/app-resources.ap_
