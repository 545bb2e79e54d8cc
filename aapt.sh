#!/bin/sh
# Unpacks the AARs that Maven copied into target/, puts their classes on the class path
# and makes R for the app and each library with Debian's aapt.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
res=""
pkgs=""
for a in $t/aars-main/*.aar $t/aars-test/*.aar; do
    name=$(basename "$a" .aar)
    [ -d $t/aar/$name ] && continue
    unzip -qo "$a" -d $t/aar/$name
    case "$a" in */aars-main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
    [ -f $t/aar/$name/classes.jar ] && unzip -qqo $t/aar/$name/classes.jar -d $out
    if [ "$out" = $t/classes ] && [ -d $t/aar/$name/res ]; then
        # Debian's aapt reads ids only in the <item type="id"> form
        find $t/aar/$name/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $t/aar/$name/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -n 1)"
    fi
done
rm -rf $t/aars-main $t/aars-test
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res -A src/main/assets --extra-packages "${pkgs#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
