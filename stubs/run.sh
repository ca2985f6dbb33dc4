#!/usr/bin/env bash
# Runs the tests (test) or the application (start) against the stand-ins in stubs/; arguments after the mode go to Maven.
set -euo pipefail
mode=${1:-}
case "$mode" in test|start) shift ;; *) echo "usage: bash stubs/run.sh test|start [maven arguments]" >&2; exit 2 ;; esac
root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
cd "$root"
work=$root/target/stubs
mkdir -p "$work"

# (a) TLS key of the stand-in (names of the outside servers), a truststore holding its certificate, a hosts file
if [ ! -f "$work/standin.p12" ]; then
  rm -f "$work/trust.jks"
  keytool -genkeypair -storetype PKCS12 -keystore "$work/standin.p12" -storepass changeit -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=dns:api.weixin.qq.com,dns:api.huifu.com,dns:localhost,ip:127.0.0.1"
fi
if [ ! -f "$work/trust.jks" ]; then
  keytool -exportcert -rfc -keystore "$work/standin.p12" -storepass changeit -alias standin -file "$work/standin.crt"
  keytool -importcert -noprompt -keystore "$work/trust.jks" -storetype JKS -storepass changeit -alias standin -file "$work/standin.crt"
fi
for name in api.weixin.qq.com api.huifu.com localhost "$(hostname)"; do echo "127.0.0.1 $name"; done > "$work/hosts"
cp stubs/cert/apiclient_key.pem "$work/merchant_key.pem"   # the stand-in checks WeChat Pay request signatures with it

# (b) WeChat Pay key files at the paths the code reads in profile prod; the TTS temp directory
mkdir -p /opt/draravik/cert /opt/jkzyjava/temp
cp stubs/cert/apiclient_key.pem /opt/draravik/cert/apiclient_key.pem
cp stubs/cert/platform_cert.pem /opt/draravik/cert/wechatpay_5ECF2D8FD7E28EC9DD53F49BCA70F7DB6C67E729.pem

# (c) the stand-in, stopped when this script ends
java stubs/StandIn.java "$work" > "$work/stand-in.log" 2>&1 &
standin=$!
trap 'kill "$standin" 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  grep -q "stand-in ready" "$work/stand-in.log" && break
  if ! kill -0 "$standin" 2>/dev/null; then cat "$work/stand-in.log" >&2; echo "stand-in failed to start" >&2; exit 1; fi
  sleep 1
done
grep -q "stand-in ready" "$work/stand-in.log" || { echo "stand-in not ready after 60 s" >&2; exit 1; }
echo "stand-in running (log: target/stubs/stand-in.log)"

# (d) Maven, with the app's JVM pointed at the stand-ins
flags="-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.jks -Djavax.net.ssl.trustStorePassword=changeit"
flags="$flags -Dspring.profiles.active=prod -Dspring.config.additional-location=file:$root/stubs/stand-in.yml"
if [ "$mode" = test ]; then
  # every test run starts from an empty database of its own and an empty Redis database 1
  mariadb -h 127.0.0.1 -u root -e 'DROP DATABASE IF EXISTS jk_applet_test'
  redis-cli -n 1 flushdb >/dev/null
  flags="$flags -Dspring.datasource.url=jdbc:mariadb://127.0.0.1:3306/jk_applet_test?createDatabaseIfNotExist=true -Dspring.redis.database=1"
  mvn -B test -DargLine="$flags" "$@"
else
  mvn -B spring-boot:run -Dspring-boot.run.jvmArguments="$flags" "$@"
fi
