#!/usr/bin/env bash
# Starts the app here: the server's stand-in (stubs/check_server.py) on a free local port, then
# MainActivity under Robolectric (src/test/java/pro/dorvelio/app/RunApp.kt) pointed at it.
# usage: tools/start.sh ["QR string" [requisites]]
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/check_server.py "$port" 2>/dev/null &
server=$!
trap 'kill $server' EXIT
mvn -B clean test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Ddorvelio.api.url="http://127.0.0.1:$port/" -Dapp.qr="${1:-}" -Dapp.check="${2:-qr}"
