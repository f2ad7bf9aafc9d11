#!/bin/sh
# Makes the demo CA (ca.crt, its empty CRL ca.crl) and the demo card card.p12 (PIN 1234). Run: sh make.sh
set -e
cd "$(dirname "$0")"
cat > work.cnf <<END
[req]
distinguished_name = dn
[dn]
[ca_ext]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[card_ext]
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment
certificatePolicies = 1.2.498.3.3.1
crlDistributionPoints = URI:http://localhost.signing-service.example:18480/crl/ca.crl
authorityKeyIdentifier = keyid
[ca]
default_ca = demo
[demo]
database = index.txt
default_md = sha256
default_crl_days = 7305
END
touch index.txt
openssl req -x509 -config work.cnf -extensions ca_ext -newkey rsa:2048 -nodes -keyout ca.key \
    -subj "/O=Demo Org/CN=Demo CA" -days 7305 -out ca.crt
openssl req -new -config work.cnf -newkey rsa:2048 -nodes -keyout card.key -subj "/O=Demo Org/CN=Demo Signer" \
    | openssl x509 -req -CA ca.crt -CAkey ca.key -set_serial 2 -days 7305 -extfile work.cnf -extensions card_ext -out card.crt
openssl pkcs12 -export -in card.crt -inkey card.key -name "Demo Signer" -certpbe NONE -passout pass:1234 -out card.p12
openssl ca -gencrl -config work.cnf -keyfile ca.key -cert ca.crt | openssl crl -outform DER -out ca.crl
rm -f work.cnf index.txt* ca.key card.key card.crt
