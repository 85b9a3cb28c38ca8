#!/bin/sh
# Unpacks each AAR in $1/aars: classes.jar (and libs/*.jar) into $1/classes, res/ and
# AndroidManifest.xml into $1/aar/NAME/, then edits the res so that aapt v1 links it.
set -e
t=$1
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes"
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$t/aar/$n"
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  rm -rf "$d/libs" "$d/classes.jar"
done
python3 "$(dirname "$0")/fixres.py" "$t/aar"
