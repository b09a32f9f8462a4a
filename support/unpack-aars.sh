#!/usr/bin/env bash
# Unzips each AAR that the dependency plugin copied to $1/aars into $1/aar/<name>/, and the classes of
# its classes.jar (and libs/*.jar) into $1/classes, which become this module's jar.
set -euo pipefail
target=$1
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$target/aar/$name"
  for jar in "$target/aar/$name"/classes.jar "$target/aar/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
  done
done
