#!/usr/bin/env bash
# Opens each AAR that Maven copied to target/aar-files: its classes.jar goes into this module's classes
# (with the plain jars of target/jar-files),
# its res/, R.txt and manifest stay in target/aars/NAME, and a copy of its res that
# Debian's aapt can read goes to target/aar-res/NAME, for the main build's aapt step.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars aar-res && mkdir -p aars classes
for f in aar-files/*.aar; do
  name=$(basename "$f" .aar)
  unzip -q -o "$f" -d "aars/$name"
  if [ -d "aars/$name/res" ]; then
    # aapt 1 (Debian's) knows no <id> tag and no attribute newer than its framework-res (API 29)
    mkdir -p aar-res && cp -r "aars/$name/res" "aar-res/$name"
    find "aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  fi
  if [ -f "aars/$name/classes.jar" ]; then
    unzip -q -o "aars/$name/classes.jar" -d classes -x 'META-INF/*'
  fi
done
for f in jar-files/*.jar; do
  unzip -q -o "$f" -d classes -x 'META-INF/*'
done
