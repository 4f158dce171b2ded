#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of each unpacked AAR on the class path, then
# compiles and links the app's resources and the AARs' with aapt2 into target/resources.apk
# (read by Robolectric), and generates R for the app and for each linked library.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/res $T/generated-sources/r

overlays=()
packages=()
for file in $T/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        [ -f $T/res/$name.zip ] || aapt2 compile --dir "$aar"res -o $T/res/$name.zip
        overlays+=(-R $T/res/$name.zip)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done

rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $T/r.tmp
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    "${overlays[@]}" -R $T/res/app.zip --auto-add-overlay \
    -A src/main/assets --stable-ids src/main/res-ids.txt \
    --java $T/r.tmp --extra-packages "$extra" \
    -o $T/resources.apk
rm -rf $T/generated-sources/r && mv $T/r.tmp $T/generated-sources/r
