#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate, stubs/stub-keystore.p12, for every name in
# stubs/hosts, when it is missing. The tests' JVM trusts it (-Djavax.net.ssl.trustStore), so it
# must exist before that JVM starts.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
store=$root/stubs/stub-keystore.p12
[ -f "$store" ] && exit 0
san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i}' "$root/stubs/hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext "SAN=$san" -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit
