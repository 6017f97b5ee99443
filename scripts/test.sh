#!/bin/bash
# Builds the app and runs all its tests against the server stand-in (stubs/), which it starts
# first and stops afterwards, whatever the result.
cd "$(dirname "$0")/.."
bash stubs/stub.sh start || exit 1
mvn -B test "$@"
code=$?
bash stubs/stub.sh stop
exit $code
