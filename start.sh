#!/usr/bin/env bash
# Builds the program and starts it with the example configuration (example/config.json, home folder
# example/home), after the stand-in servers that configuration points at.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp install -DskipTests
exec mvn -B -q -ntp -f app/pom.xml exec:java
