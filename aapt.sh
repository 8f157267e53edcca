#!/bin/bash
# Unpacks the support AARs (classes onto the main or test class path) and compiles their res/ with
# the app's into R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
res=()
for kind in aar-files:classes test-aar-files:test-classes; do
    mkdir -p "$T/${kind#*:}"
    for a in "$T/${kind%%:*}"/*.aar; do
        [ -f "$a" ] || continue
        d=$T/aar/$(basename "$a" .aar)
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$T/${kind#*:}" && jar xf "$j" && rm -rf META-INF)
        done
        if [ "$kind" = aar-files:classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
        fi
    done
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.recyclerview
