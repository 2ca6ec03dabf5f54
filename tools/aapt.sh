#!/usr/bin/env bash
# Makes the R classes (the app's package and each unpacked AAR's) and the binary resources
# (target/resources.ap_) with Debian's aapt. Arguments: the project's folder, its target folder.
set -euo pipefail
base="$1"
target="$2"
res_args=(-S "$base/src/main/res")
packages=(com.syvonix.lib.applet)
for dir in "$target"/aar/*/; do
    [ -d "${dir}res" ] || continue
    # Debian's aapt refuses <id name="x"/> in values files; it takes <item type="id" name="x"/>.
    find "${dir}res" -path '*values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "${dir}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
if [ -d "$base/src/main/assets" ]; then
    assets=(-A "$base/src/main/assets")
fi
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" "${extra[@]}" \
    -F "$target/resources.ap_"
