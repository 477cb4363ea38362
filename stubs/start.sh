#!/usr/bin/env bash
# Makes the Qiniu stand-in's certificate and trust store if they are missing, and starts it unless it answers.
set -e
cd "$(dirname "$0")"
mkdir -p run/uploads
[ -f run/trust.p12 ] || {
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout run/key.pem -out run/cert.pem \
    -addext subjectAltName=DNS:upload.qiniup.com,DNS:up.qiniup.com,DNS:localhost 2>/dev/null
  keytool -importcert -noprompt -file run/cert.pem -keystore run/trust.p12 -storepass changeit
}
up() { (: </dev/tcp/127.0.0.1/443) 2>/dev/null; }
up || { python3 qiniu.py >run/qiniu.log 2>&1 & for i in {1..50}; do up && break; sleep 0.2; done; }
