#!/bin/bash
# Starts or stops the stand-in for the app's server (stubs/server.py) on 127.0.0.1:443.
# "start" makes a self-signed certificate for the server's names and a trust store holding it, in
# stubs/generated (never committed), then starts the server; "stop" ends it.
set -euo pipefail
cd "$(dirname "$0")"
out=generated
case "${1:-}" in
  start)
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "port 443 is already in use" >&2; exit 1; fi
    mkdir -p "$out"
    rm -f "$out"/*.pem "$out/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=shop.example" \
      -addext "subjectAltName=DNS:shop.example,DNS:api.example,DNS:merchant-api.example,DNS:localhost" \
      -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias stub -file "$out/cert.pem" -keystore "$out/truststore.p12" \
      -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    python3 server.py "$out/cert.pem" "$out/key.pem" > "$out/server.log" 2>&1 &
    echo $! > "$out/server.pid"
    for _ in $(seq 50); do
      if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
      kill -0 "$(cat "$out/server.pid")" 2>/dev/null || break
      sleep 0.1
    done
    echo "stand-in server did not start:" >&2; cat "$out/server.log" >&2; exit 1 ;;
  stop)
    if [ -f "$out/server.pid" ]; then kill "$(cat "$out/server.pid")" 2>/dev/null || true; rm -f "$out/server.pid"; fi ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
