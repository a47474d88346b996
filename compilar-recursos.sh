#!/usr/bin/env bash
# Abre las AAR que bajo Maven y compila con el aapt de Debian los recursos del app, de Capacitor
# y de las AAR: las clases R que les faltan en target/generated-sources/r y target/recursos.apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-abiertas $t/generated-sources/r
mkdir -p $t/aar-abiertas $t/generated-sources/r $t/classes
carpetas=(-S src/main/res -S $capacitor/res)
paquetes=()
for aar in $t/aar/*.aar; do
    d=$t/aar-abiertas/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d $t/classes
    fi
    if [ -d "$d/res" ]; then
        # El aapt v1 no acepta <id name="x"/>.
        find "$d/res" -name '*.xml' -path '*values*' \
            -exec sed -i -E 's|<id name="([^"]*)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        carpetas+=(-S "$d/res")
        paquetes+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
lista=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${carpetas[@]}" \
    -A $capacitor/assets -J $t/generated-sources/r -F $t/recursos.apk \
    --custom-package com.getcapacitor.android --extra-packages "$lista"
