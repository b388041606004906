#!/usr/bin/env bash
# The start: builds the app, then runs scale.ScaleConsole (LoadCellActivity under Robolectric with the
# scale stand-in attached), which reads commands from standard input. Words after it set the phone
# (see README).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
  -Dmdep.includeScope=test </dev/null
exec java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" scale.ScaleConsole "$@"
