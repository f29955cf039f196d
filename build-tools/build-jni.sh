#!/usr/bin/env bash
# Builds the native stand-in library (stubs/native) with gcc into target/native.
# Arguments: basedir target java.home
set -euo pipefail
base=$1 target=$2 jhome=$3
mkdir -p "$target/native"
shopt -s nullglob
sources=("$base"/stubs/native/*.c)
[[ ${#sources[@]} -gt 0 ]] || exit 0
gcc -shared -fPIC -O2 -Wall -Werror -I"$jhome/include" -I"$jhome/include/linux" \
  -I"$target/generated-headers" -o "$target/native/libidgnative.so" "${sources[@]}"
