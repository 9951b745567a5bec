#!/usr/bin/env bash
# Installs what the build needs when it is missing, then runs Maven:
#   ./build.sh test   builds and runs all tests
#   ./build.sh start  launches the game activity under Robolectric and prints its screen
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v gcc >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res gcc
fi
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=GameHost -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
