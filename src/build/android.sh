#!/bin/sh
# Maven puts no AAR on a class path: unpack the AARs that it copied to target/aar, put their classes
# in target/classes, and make R and the resource apk (for Robolectric) from the app's res and theirs.
set -e
cd target
res=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:es.claucookie.miniequalizerlibrary
