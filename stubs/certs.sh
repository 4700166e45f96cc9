#!/usr/bin/env bash
# Stand-in: a self-signed certificate for the stand-in servers' names (stubs/hosts) and a trust
# store holding it, which the JVM trusts through -Djavax.net.ssl.trustStore (pom.xml, surefire).
set -euo pipefail
out=${1:-target/stubs}
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && exit 0
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext SAN=dns:diag.rentezo.example,dns:download.app-cdn.example \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
