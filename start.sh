#!/usr/bin/env bash
# Starts the stand-in Paper server in ./server with the built plugin jar, reading console lines
# from standard input. Build first with the README's build-and-test command.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
dir=${1:-server}
mkdir -p "$dir/plugins"
cp target/CalriTia.jar "$dir/plugins/"
exec "$JAVA_HOME/bin/java" -jar stubs/target/paper-standin-1.0.0-server.jar "$dir"
