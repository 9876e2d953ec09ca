#!/usr/bin/env bash
# Unpacks the AARs copied by Maven into target/aars, puts their classes on the classpath
# (target/classes) and compiles the app's resources with theirs through Debian's aapt.
# Output: target/resources.ap_ (read by Robolectric) and the libraries' R.java files.
set -euo pipefail
target=$1
framework=$2
project=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar
generated=$target/generated-sources/r

rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes"
resources=(-S "$project/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$unpacked/$name"
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$unpacked/$name/res" ] && [ -n "$(ls -A "$unpacked/$name/res")" ]; then
        # aapt 10 refuses <id name="x"/> inside values files.
        find "$unpacked/$name/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$unpacked/$name/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$project/src/main/AndroidManifest.xml" -I "$framework" "${resources[@]}" \
    -J "$generated" --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its own R.java (src/main/java); only the libraries' R classes are generated.
rm -f "$generated/br/com/peltemex/play/R.java"
