#!/usr/bin/env bash
# Stand-in for the RTMPS ingest server: Debian's openssl s_server on localhost with a throwaway
# self-signed certificate for "localhost", reading and dropping what it gets. It also writes the
# trust store that the example's JVM is pointed at. Usage: bash stubs/ingest.sh [port]
set -eu
port=${1:-8443}
dir=target/ingest
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 1 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/trust.p12"
keytool -importcert -noprompt -alias ingest -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
# Its standard input is a pipe that never ends (s_server closes the connection at end of input).
rm -f "$dir/stdin" && mkfifo "$dir/stdin"
exec openssl s_server -quiet -accept "127.0.0.1:$port" -cert "$dir/cert.pem" -key "$dir/key.pem" >/dev/null 2>&1 <>"$dir/stdin"
