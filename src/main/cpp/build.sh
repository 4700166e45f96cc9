#!/usr/bin/env bash
# Собирает нативное ядро для хоста (Linux, JVM): bash src/main/cpp/build.sh target/native
# -> OUTDIR/librentezo.so. Вместо -laaudio здесь компилируется заглушка stubs/aaudio.
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
stub=$src/../../../stubs/aaudio
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
g++ -O2 -fPIC -shared -std=c++17 -pthread \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$stub" \
    "$src"/*.cpp "$stub"/*.cpp -o "$out/librentezo.so"
