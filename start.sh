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
pids=$!
# The Haystack server stand-in on 127.0.0.1:8093 (records of example/haystack-records.txt, login haystack/haystack)
java -cp stubs/haystack/target/classes org.projecthaystack.standin.StandInServer \
    8093 example/haystack-records.txt haystack haystack &
pids="$pids $!"
# The PakBus datalogger stand-in on 127.0.0.1:6785 (the example's PakBus data sources; the serial one reaches it
# as COM1, serial.ports in example/home/env.properties)
mvn -B -q -ntp -f stubs/pakbus/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "stubs/pakbus/target/classes:$(cat stubs/pakbus/target/classpath.txt)" com.campbellsci.pakbus.standin.LoggerServer \
    6785 stubs/pakbus/logger.txt &
pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT
for port in 9050 8093 6785; do
    for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
mvn -B -q -ntp -f app/pom.xml exec:java
