#!/bin/sh
# Builds libnative-data.so (the JNI library that tv.zaltato.android.data.Data loads) for this
# machine with its g++. Usage: build.sh OUTPUT_DIR. Needs the JDK headers and Debian's
# nlohmann-json3-dev (/usr/include/nlohmann/json.hpp).
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
g++ -std=c++17 -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    "$src"/*.cpp -o "$out/libnative-data.so"
