#!/bin/sh
# Android build step for Maven (called by exec-maven-plugin in generate-sources), needs Debian's
# aapt, android-framework-res and unzip. In: target/aar.txt (the AAR files, ':'-separated, written by
# dependency:build-classpath), src/main/{AndroidManifest.xml,res}. Out: each AAR unpacked in
# target/aar/NAME/ and its classes.jar (+ libs/*.jar) unzipped into target/classes; R.java for the app
# and every library package in target/generated-sources/r; target/resources.ap_ and
# target/classes/com/android/tools/test_config.properties (what Robolectric reads in binary mode).
set -eu
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
for c in aapt unzip; do command -v $c >/dev/null || { echo "missing $c: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }
AARS=$(tr ':' ' ' < $T/aar.txt)
if ! cmp -s $T/aar.txt $T/aar/list.txt; then
  rm -rf $T/aar $T/classes; mkdir -p $T/aar $T/classes
  for a in $AARS; do
    d=$T/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    rm -rf "$d"/res/*-v3[0-9]   # API 30+ variants can't compile against the API 29 framework-res
  done
  # aapt v1 rejects some aapt2-isms found in AARs: <id name=".."/>, format= on android: attrs in
  # styleables, fraction values in <dimen>, and forward references @id/x before @+id/x (layouts etc.)
  find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g
    s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g
    s#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g
    s#<attr name="android:lStar"/>##g' {} +
  find $T/aar -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  cp $T/aar.txt $T/aar/list.txt
fi
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar/list.txt -newer $T/resources.ap_ 2>/dev/null | head -1)" ] && exit 0
set -- -S src/main/res
PKGS=
for a in $AARS; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  [ -s "$d/R.txt" ] && PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" -M src/main/AndroidManifest.xml \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ "$@"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" com.talbedor.mobilepos > $T/classes/com/android/tools/test_config.properties
