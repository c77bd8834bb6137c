#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, then makes R and the resource apk with aapt.
set -e
cd target
res=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  case $a in *androidx*) out=test-classes ;; *) out=classes ;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out -x 'META-INF/*'; fi
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.constraint
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
