#!/bin/bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that copy-dependencies put in aar/,
# puts its classes in classes/ and packages the app's and the AARs' res with Debian's aapt into
# jpapps.apk, writing the R classes of the AARs that read their own R.
set -e
mkdir -p classes generated-sources/r
res=""
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  # support-compat's res clashes with androidx.core's; its R comes out of the others' all the same.
  case $d in *support-compat*) ;; *) if [ -d "$d/res" ]; then res="$res -S $d/res"; fi ;; esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:android.support.compat \
  -J generated-sources/r -F jpapps.apk
# The app's own R.java is committed.
rm generated-sources/r/com/garvevio/jpapps/R.java
