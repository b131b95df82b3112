#!/usr/bin/env bash
# Called by Maven (generate-sources). Maven cannot put an AAR's classes on a class path and the
# androidx code needs the R classes that an Android build makes, so this script:
#  - unpacks each AAR under target/aar/NAME and its classes into target/classes (main AARs) or
#    target/test-classes (AARs only the tests use);
#  - runs Debian's aapt over src/main/res and the AARs' res, which writes one R.java per package
#    and target/android/resources.ap_ (Robolectric reads it), and compiles the R classes.
# It needs aapt, android-framework-res and unzip (apt-get install -y aapt android-framework-res unzip).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

main_aars=$(tr ':' '\n' < $T/aars-main.txt | sort)
test_aars=$(comm -13 <(echo "$main_aars") <(tr ':' '\n' < $T/aars-test.txt | sort))

# A changed AAR list starts from empty folders, so no classes of an old version stay behind.
if [ "$(cat $T/aar/.list 2>/dev/null)" != "$main_aars$test_aars" ]; then
  rm -rf $T/aar $T/classes $T/test-classes $T/android
  mkdir -p $T/aar $T/classes $T/test-classes
  for aar in $main_aars $test_aars; do
    [ -n "$aar" ] || continue
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    into=$T/classes
    grep -qxF "$aar" <<< "$main_aars" || into=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # META-INF keeps the *.kotlin_module files that Kotlin needs for top-level functions.
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$into"
    done
    # What Debian's aapt (v1) rejects in newer AAR resources.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e '/<attr name="android:lStar"\/>/d'
    fi
  done
  echo "$main_aars$test_aars" > $T/aar/.list
fi

mkdir -p $T/android/r
res=(-S src/main/res)
packages=()
for aar in $main_aars; do
  dir=$T/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay --custom-package app.bradabex \
  -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/android/r -F $T/android/resources.ap_
find $T/android/r -name R.java -print0 | xargs -0 javac -nowarn --release 17 -d $T/classes
