#!/usr/bin/env bash
# Starts the TeamCity stand-in (port 8111) and the example YouTrack host (port 8080) with the sample files.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
CP="target/classes:$(cat target/classpath)"
java -cp "$CP" teamcity.TeamcityServerStubKt stubs/teamcity/teamcity-data.json "${TEAMCITY_PORT:-8111}" &
exec java -cp "$CP" example.YouTrackHostKt stubs/example/youtrack-seed.json "${YOUTRACK_PORT:-8080}"
