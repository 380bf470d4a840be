#!/usr/bin/env bash
# Stops the local Parse backend that start.sh started, by its pid.
here=$(cd "$(dirname "$0")" && pwd)
if [ -f "$here/server.pid" ]; then
  kill "$(cat "$here/server.pid")" 2>/dev/null || true
  rm -f "$here/server.pid"
fi
