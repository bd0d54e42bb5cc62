#!/usr/bin/env bash
# Builds and installs the stand-in in stubs/, then builds, tests and packages the plugin jar.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -B -q -f stubs/pom.xml install
mvn -B package
