#!/usr/bin/env bash
# Starts the app under Robolectric as a launcher would, against the stand-in server
# (stubs/server on localhost:18080), and prints what a person would see.
set -u
cd "$(dirname "$0")"
python3 -m http.server 18080 --bind localhost --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
