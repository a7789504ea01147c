#!/usr/bin/env bash
# Called by Maven (generate-sources): merges the AARs' classes into target/aar-classes.jar and runs
# Debian's aapt over src/main/res and the AARs' res/, writing R for the app, for
# com.talbevel.contacts and for each library package, and the resource APK Robolectric reads.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
if [ ! -f $target/aar-classes.jar ] || [ -n "$(find $aars -newer $target/aar-classes.jar -name '*.aar' | head -1)" ]; then
  rm -rf $target/aar-classes && mkdir -p $target/aar-classes
  for aar in $aars/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in $aars/*/classes.jar $aars/*/libs/*.jar; do
    [ -f "$jar" ] && (cd $target/aar-classes && unzip -qqo "../../$jar" -x 'META-INF/*' || [ $? = 11 ])
  done
  jar --create --file $target/aar-classes.jar -C $target/aar-classes .
fi
res=(-S src/main/res)
packages=com.talbevel.contacts
for dir in $aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf $target/generated-sources/r && mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J $target/generated-sources/r -F $target/resources.ap_ --extra-packages "$packages"
