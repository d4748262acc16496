#!/usr/bin/env bash
# Starts the app under Robolectric, reading "<channel> <method> [JSON]" lines from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp >&2
PATH="$PWD/stubs:$PATH" exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp target/test-classes:target/classes:$(cat target/test.cp) org.junit.runner.JUnitCore com.welvirel.software_hub.Start
