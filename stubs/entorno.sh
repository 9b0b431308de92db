#!/usr/bin/env bash
# Stands this machine in for the app's fixed hosts (servicio-tecnico.example and
# admin.servicio-tecnico.example): a self-signed certificate, a trust store and a hosts file for the
# JVM, and the portal stand-in (stubs/portal.js) on 127.0.0.1:443. Then runs the given Maven
# command with the JVM flags that point the app there, and stops the stand-in.
# Usage: bash stubs/entorno.sh mvn -B test
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
dir=${TMPDIR:-/tmp}/dratelor-entorno
mkdir -p "$dir"
if [ ! -f "$dir/confianza.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=servicio-tecnico.example \
    -addext "subjectAltName=DNS:servicio-tecnico.example,DNS:admin.servicio-tecnico.example" \
    -keyout "$dir/clave.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias portal -file "$dir/cert.pem" -keystore "$dir/confianza.p12" \
    -storetype PKCS12 -storepass confianza >/dev/null 2>&1
fi
echo "127.0.0.1 servicio-tecnico.example admin.servicio-tecnico.example localhost" > "$dir/hosts"

node "$raiz/stubs/portal.js" --cert "$dir/cert.pem" --clave "$dir/clave.pem" > "$dir/portal.log" 2>&1 &
portal=$!
trap 'kill $portal 2>/dev/null; echo "--- portal stand-in output:"; cat "$dir/portal.log"' EXIT
for _ in $(seq 50); do grep -q escuchando "$dir/portal.log" && break; sleep 0.1; done

"$@" "-DargExtra=-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/confianza.p12 \
-Djavax.net.ssl.trustStorePassword=confianza -Dportal.cert=$dir/cert.pem -Dportal.clave=$dir/clave.pem -Dportal.registro=$dir/portal.log"
