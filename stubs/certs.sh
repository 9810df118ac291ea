#!/bin/sh
# Makes the stand-ins' TLS material in <dir> (never committed):
#   <dir>/standin.p12  PKCS12 keystore, password changeit, a self-signed certificate whose SANs cover
#                      localhost, 127.0.0.1 and the download hosts the mod pins (key alias "standin");
#   <dir>/trust.p12    a trust store holding that certificate (password changeit);
#   <dir>/hosts        the pinned hosts mapped to 127.0.0.1.
# Use with: -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/trust.p12
#           -Djavax.net.ssl.trustStorePassword=changeit
set -e
dir=${1:?usage: certs.sh <dir>}
hosts="cdn.modrinth.com madsi.link api.modrinth.com meta.fabricmc.net fill.papermc.io fill-data.papermc.io maven.neoforged.net api.adoptium.net github.com objects.githubusercontent.com release-assets.githubusercontent.com"
mkdir -p "$dir"
rm -f "$dir/standin.p12" "$dir/trust.p12" "$dir/standin.crt"
san="dns:localhost,ip:127.0.0.1"
for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost, O=Madsi stand-ins" -ext "san=$san" \
  -keystore "$dir/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$dir/standin.p12" -storepass changeit -rfc \
  -file "$dir/standin.crt" >/dev/null 2>&1
keytool -importcert -alias standin -file "$dir/standin.crt" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
echo "$dir/standin.p12 $dir/trust.p12 $dir/hosts"
