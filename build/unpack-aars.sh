#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes.jar into the class folders
# (compile-scope AARs into target/classes, test-only ones into target/test-classes).
set -e
target=$1
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar && cd "$2" && jar xf "$tmp/classes.jar" && rm -rf META-INF)
    rm -rf "$tmp"
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
