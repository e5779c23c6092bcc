#!/usr/bin/env bash
# Builds everything, starts the Elasticsearch stand-in on 127.0.0.1 (port ES_PORT, default 9200),
# waits until GET / answers, runs every test against it, and stops it.
set -eu
cd "$(dirname "$0")"
port="${ES_PORT:-9200}"
mvn -B -q package -DskipTests
data=$(mktemp -d)
java -Xmx256m -jar stubs/elasticsearch-server/target/elasticsearch-server.jar "$port" "$data" > "$data/server.out" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true; rm -rf "$data"' EXIT
for _ in $(seq 1 120); do
  if grep -q "listening" "$data/server.out" && (exec 3<>"/dev/tcp/127.0.0.1/$port" && printf 'GET / HTTP/1.0\r\n\r\n' >&3 && grep -q "200 OK" <&3); then
    break
  fi
  kill -0 "$server" 2>/dev/null || { cat "$data/server.out"; exit 1; }
  sleep 1
done
mvn -B test -Des.port="$port"
