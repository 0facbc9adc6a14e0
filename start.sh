#!/usr/bin/env bash
# Starts the app under Robolectric (see README): bash start.sh [URI] < calls.txt
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.allania.host.StartApp "$@"
