#!/usr/bin/env bash
# Runs the app in its host, Robolectric, with the route-service stand-in, and plays the page's
# bridge calls given as arguments. Example: ./start.sh javascriptReady getAuthState beginTelegramAuthorization
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath
stub=/tmp/route-service-stand-in
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=stubs/route-service/hosts \
  -Djavax.net.ssl.trustStore="$stub/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Droute.stub.dir="$stub" -Droute.stub.files=stubs/route-service/files \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  ua.renvenix.navigator.AppStart "$@"
