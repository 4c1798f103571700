#!/bin/bash
# Builds the JNI stand-in stubs/native/receive.c into <build dir>/native/libreceive.so.
# Usage: tools/native.sh <build dir>   (e.g. target). No arch flags: builds for the host (x86 or Arm).
set -e
out=${1:?usage: tools/native.sh <build dir>}
root=$(cd "$(dirname "$0")/.." && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ] && jdk=$JAVA_HOME
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/native/libreceive.so" "$root/stubs/native/receive.c"
