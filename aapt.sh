#!/bin/sh
# Unpacks the served AARs (target/aar), puts their classes in the main output directory, and runs
# Debian's aapt over the app's resources and every AAR's, writing R for the app and each AAR package.
set -e
target=$1
extra=resources:com.welrenex.molpayxdk
res=""
mkdir -p "$target/classes" "$target/generated-sources/r"
cd "$target/aar"
for f in *.aar; do
    d=${f%.aar}
    rm -rf "$d"
    python3 -m zipfile -e "$f" "$d"
    case $d in monitor|espresso-idling-resource) continue ;; esac
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && python3 -m zipfile -e "$jar" "$target/classes"
    done
    if [ -d "$d/res" ]; then
        res="$res -S $target/aar/$d/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        extra="$extra:$pkg"
    fi
done
cd "$target/.."
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$extra" \
    -F "$target/resources.ap_"
