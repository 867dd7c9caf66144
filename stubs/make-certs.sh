#!/usr/bin/env bash
# Stand-in TLS material and name mapping for the HTTPS stand-in (PanelStub: panel.example, epg.pw,
# image.tmdb.org on 127.0.0.1:443), made with keytool: server.p12 (the stand-in's own self-signed
# certificate, SAN for the three names), truststore.p12 (only that certificate, for
# -Djavax.net.ssl.trustStore) and hosts (the three names on 127.0.0.1, for -Djdk.net.hosts.file).
# Usage: make-certs.sh [out-dir, default target/stubs]; keeps files that are already there. Password: changeit.
set -euo pipefail
out=${1:-target/stubs}; pw=changeit
mkdir -p "$out"
if [ ! -s "$out/server.p12" ] || [ ! -s "$out/truststore.p12" ]; then
  rm -f "$out/server.p12" "$out/truststore.p12"
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=panel.example, O=stubs" \
    -ext "SAN=dns:panel.example,dns:epg.pw,dns:image.tmdb.org,dns:localhost,ip:127.0.0.1" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass $pw -keypass $pw
  keytool -exportcert -rfc -alias stubs -keystore "$out/server.p12" -storepass $pw -file "$out/stubs.crt"
  keytool -importcert -noprompt -alias stubs -file "$out/stubs.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass $pw
fi
# The three names get a loopback address of their own (kept once chosen), so that runs in other checkouts
# on this machine, each with its own stand-in on port 443, do not collide.
ip=$(sed -n '1s/ .*//p' "$out/hosts" 2>/dev/null || true)
case "$ip" in 127.0.0.1|"") ip=127.0.$((RANDOM % 250 + 1)).1;; esac
printf '%s panel.example epg.pw image.tmdb.org\n127.0.0.1 localhost %s\n::1 localhost\n' "$ip" "$(hostname)" > "$out/hosts"
