#!/usr/bin/env bash
# Builds the program and starts it with the example configuration (example/config.json, home folder
# example/home), after the stand-in servers that configuration points at.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp install -DskipTests
# The BigQuery server stand-in on 127.0.0.1:9050 (the point value store, example/home/env.properties), stopped on exit
mvn -B -q -ntp -f stubs/bigquery/pom.xml dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "stubs/bigquery/target/classes:$(cat stubs/bigquery/target/classpath.txt)" bigquery.standin.BigQueryStandInServer \
    9050 "jdbc:h2:$PWD/example/home/databases/bigquery" &
trap "kill $! 2>/dev/null" EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/9050) 2>/dev/null && break; sleep 0.2; done
mvn -B -q -ntp -f app/pom.xml exec:java
