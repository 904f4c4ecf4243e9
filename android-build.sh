#!/usr/bin/env bash
# Does here what Android's Gradle plugin does for an app: installs Capacitor from npm, puts each AAR's
# classes.jar on the class path (target/classes), and packages the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/app.ap_, writing their R classes to target/generated-sources/r.
# Maven runs it after copying the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes target/aar-unpacked target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <item type="id" name="x"/> but not its short form <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I target/aar/android-34.jar \
    --extra-packages "$packages" -J target/generated-sources/r -F target/app.ap_
# The app's own R is src/main/java/com/obredex/app/R.java, with the ids that public.xml pins.
rm target/generated-sources/r/com/obredex/app/R.java
