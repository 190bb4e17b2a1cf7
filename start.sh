#!/bin/sh
# Starts the program: builds it, starts the web service replacement (stubs/server) on 127.0.0.1 at
# port $1 (default 18080), launches the app's launcher activity under Robolectric with the server
# address setting pointed at it, prints what the screen shows, and stops the server.
set -eu
cd "$(dirname "$0")"
PORT=${1:-18080}
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeArtifactIds=android-all -Dmdep.outputFile=target/server-cp.txt
java -cp "target/classes:$(cat target/server-cp.txt)" com.talbedor.mobilepos.ws.WebServiceServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q surefire:test -Dtest=StartApp -Dmobilepos.server.port="$PORT"
