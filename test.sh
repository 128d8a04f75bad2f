#!/bin/sh
# Builds the app and runs its tests on a clean checkout of a Debian machine with Java 17, Maven
# and Node.js; installs aapt, Debian's framework-res.apk and cordova-android when they are missing.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
    $SUDO apt-get update -q
    $SUDO apt-get install -y -q aapt android-framework-res
fi
[ -d node_modules/cordova-android ] || npm ci --ignore-scripts
mvn -q test "$@"
