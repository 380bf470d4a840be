#!/usr/bin/env bash
# Starts the local Parse backend, the stand-in for the app's hosted Parse service: a fresh
# PostgreSQL database with PostGIS, then parse-server on http://localhost:1337/parse, waiting
# until it answers. Its pid goes to server.pid; stop.sh stops it.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"

read -r version cluster < <(pg_lsclusters -h | awk 'NR == 1 { print $1, $2 }')
pg_ctlcluster "$version" "$cluster" start > /dev/null 2>&1 || true
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SET client_min_messages TO warning;
SELECT 'CREATE ROLE mumble LOGIN PASSWORD ''mumble''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'mumble')
\gexec
DROP DATABASE IF EXISTS mumble;
CREATE DATABASE mumble OWNER mumble;
\connect mumble
CREATE EXTENSION postgis;
SQL

[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p logs
node node_modules/.bin/parse-server config.js > logs/server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 120); do
  if curl -sf http://localhost:1337/parse/health > /dev/null; then
    echo "Parse backend up on http://localhost:1337/parse (pid $(cat server.pid))"
    exit 0
  fi
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  sleep 0.5
done
cat logs/server.log
echo "Parse backend did not start" >&2
exit 1
