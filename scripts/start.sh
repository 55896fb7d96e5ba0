#!/usr/bin/env bash
# Starts the app here: the stand-in server of stubs/ on 127.0.0.1 (extra arguments go to it, e.g.
# --version-code 2 --force-update t), then the launch run (LaunchRun) under Robolectric with both
# server URL settings pointing at it. The server stops when the run ends.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
python3 stubs/server.py "$port" "$@" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 "$server" 2>/dev/null || exit 1; sleep 0.2; done
mvn -B -q test -Dtest=LaunchRun -Dcallblocker.api.url="http://127.0.0.1:$port/" \
    -Dcallblocker.operator.url="http://127.0.0.1:$port/operator-mapping"
