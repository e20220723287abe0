#!/usr/bin/env bash
# Unpacks each AAR copied to <target>/aar: its classes (and libs/ jars) into <target>/classes, the rest
# beside it in <target>/aar/<name>/ for aapt.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] && continue
    unzip -qo "$file" -d "$aar"
    # aapt 10 knows ids only as <item type="id">
    if [ -d "$aar/res" ]; then
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
done
