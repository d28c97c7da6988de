#!/bin/sh
# Run by Maven in `initialize`. Maven puts no AAR on a class path, so the classes of each AAR
# (React Native from npm, the AndroidX and Fresco ones that Maven copied into target/aar) are
# unpacked into target/classes (main) or target/test-classes (test). aapt then makes the app's R
# and the resource apk that Robolectric reads, and React Native's R is made from its R.txt.
set -e
cd target
rn=package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar
if [ ! -f aar/main/react-native.aar ]; then
  npm pack --silent react-native@0.70.15 >/dev/null 2>&1
  tar xzf react-native-0.70.15.tgz "$rn"
  mv "$rn" aar/main/react-native.aar
  rm -rf package react-native-0.70.15.tgz
fi
mkdir -p aar/x classes test-classes generated-sources/r/com/facebook/react
for pair in main:classes test:test-classes; do
  for a in aar/"${pair%%:*}"/*.aar; do
    (cd aar/x && rm -f classes.jar && jar xf "../../$a" classes.jar R.txt && cd "../../${pair#*:}" && jar xf ../aar/x/classes.jar)
  done
done
rm -rf classes/META-INF test-classes/META-INF
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
# React Native's R.txt gives every id as 0x0: each gets a unique value here.
(cd aar/x && rm -f R.txt && jar xf ../main/react-native.aar R.txt)
awk 'BEGIN { print "package com.facebook.react;\npublic final class R {" }
  $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
  { value = $4
    if ($1 == "int[]") { value = $0; sub(/^[^{]*/, "", value) }
    else if (value == "0x0") value = sprintf("0x7e%06x", ++n)
    print "public static final " $1 " " $3 " = " value ";" }
  END { print "}\n}" }' aar/x/R.txt > generated-sources/r/com/facebook/react/R.java
