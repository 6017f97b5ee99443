#!/bin/bash
# Starts the server stand-in and the app in its host: Robolectric launches the launcher activity
# from the manifest (src/test/java/.../AppStart.java) and saves a PNG of its screen.
cd "$(dirname "$0")/.."
bash stubs/stub.sh start || exit 1
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
code=$?
bash stubs/stub.sh stop
[ $code -eq 0 ] && echo "screen saved to $(pwd)/target/screen.png"
exit $code
