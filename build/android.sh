#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run at generate-sources:
#  1. unpack every AAR that maven-dependency-plugin copied to target/aars and put its classes
#     (classes.jar, libs/*.jar) on the class path: target/classes, or target/test-classes for
#     Robolectric's own androidx.test AARs;
#  2. package the app's resources with every AAR's resources through Debian's aapt against
#     Debian's framework-res.apk into target/resources.ap_ (what Robolectric reads), writing the
#     R classes of the library packages; the app keeps its own hand-written R.java;
#  3. build the GSS-API binding's native library into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest=$T/classes
  case "$name" in androidx.test.*) dest=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F $T/resources.ap_
# The app's R is the hand-written src/main/java/com/alnenia/j5pro/R.java; its ids are pinned
# in res/values/public.xml, so aapt's copy of it is dropped.
rm -f "$gen/com/alnenia/j5pro/R.java"

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  src/main/c/gsswrapper.c -o $T/classes/libgsswrapper.so -lgssapi_krb5
