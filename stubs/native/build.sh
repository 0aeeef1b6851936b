#!/bin/sh
# Builds the two native libraries the program loads through JNA into
# 001_DrabeRel/app/lib/native/linux-x64/ (the folder SoundTouchLib and NativeJsfxChain look in
# under APP_HOME), or into the folder given as the first argument:
#   libqup_soundtouch.so  thin C layer over Debian's SoundTouch (needs libsoundtouch-dev)
#   libqup_ysfx_jna.so    stand-in for the JSFX host, with no JSFX engine (every load fails)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-$HERE/../../001_DrabeRel/app/lib/native/linux-x64}
mkdir -p "$OUT"
g++ -O2 -shared -fPIC $(pkg-config --cflags soundtouch) -o "$OUT/libqup_soundtouch.so" \
    "$HERE/qup_soundtouch/qup_soundtouch.cpp" $(pkg-config --libs soundtouch)
gcc -O2 -shared -fPIC -o "$OUT/libqup_ysfx_jna.so" "$HERE/qup_ysfx_jna/qup_ysfx_jna.c"
echo "native libraries in $OUT"
