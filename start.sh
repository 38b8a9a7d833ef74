#!/usr/bin/env bash
# Starts the stand-in portal (stubs/PortalStub.java) on this machine and the app under Robolectric,
# pointed at it. Type actions (see AppStart) or pipe them in; the app stops when the input ends.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
java stubs/PortalStub.java "$port" ${INTERVAL:-} >&2 &
trap 'kill $! 2>/dev/null || true' EXIT
java -Dcm.api.base="http://127.0.0.1:$port" -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
    org.junit.runner.JUnitCore com.evvalin.classroommonitor.AppStart
