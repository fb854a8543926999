#!/usr/bin/env bash
# Stand-in for Google's side, not the real one: makes the run-time files of the stand-in storage
# server (stubs/.../GoogleStorageServer) under target/gcs: its certificate, the trust store and hosts
# file that point the JVM at it, and a service-account key file for the client.
set -e
mkdir -p target/gcs
cd target/gcs
[ -f service-account.json ] && exit 0
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=storage.googleapis.com \
	-ext SAN=dns:storage.googleapis.com,dns:oauth2.googleapis.com -keystore server.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt
keytool -importcert -noprompt -alias server -file server.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
printf '127.0.0.1 storage.googleapis.com oauth2.googleapis.com localhost\n' > hosts
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out key.pem -quiet
cat > service-account.json <<JSON
{"type": "service_account", "project_id": "stand-in", "private_key_id": "1", "private_key": "$(awk '{printf "%s\\n", $0}' key.pem)",
"client_email": "publisher@stand-in.iam.gserviceaccount.com", "client_id": "1", "token_uri": "https://oauth2.googleapis.com/token"}
JSON
