#!/usr/bin/env bash
# Stand-in for the USB crypto token (ePass2003): a SoftHSM2 software token in DIR, holding a
# test signer key and certificate issued by a test CA, with the CA's CRL (DIR/ca.crl) and the
# signer as a .pfx (DIR/signer.p12). The SoftHSM2 library is copied to DIR and to the temp
# directory (TMPDIR, default /tmp) as eps2003csp11.dll, the ePass2003's library name.
# Usage: softhsm-token.sh DIR [TMPDIR]; then export SOFTHSM2_CONF=DIR/softhsm2.conf
# PIN (test PIN, default 123456) and CRL_URL (the certificate's CRL distribution point) may be set.
set -e
mkdir -p "$1" "${2:-/tmp}"
dir=$(cd "$1" && pwd)
tmp=${2:-/tmp}
pin=${PIN:-123456}
crl_url=${CRL_URL:-http://127.0.0.1:8080/ca.crl}
lib=/usr/lib/softhsm/libsofthsm2.so
cd "$dir"
rm -rf tokens && mkdir tokens
echo "directories.tokendir = $dir/tokens" > softhsm2.conf
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label signer --pin "$pin" --so-pin 12345678 > /dev/null

openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 -subj "/CN=Test CA" 2> /dev/null
openssl req -newkey rsa:2048 -nodes -keyout signer.key -out signer.csr -subj "/CN=Test Signer" 2> /dev/null
echo "crlDistributionPoints=URI:$crl_url" > signer.ext
openssl x509 -req -in signer.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -extfile signer.ext -out signer.crt 2> /dev/null
: > index.txt && echo 01 > crlnumber
printf '[ca]\ndefault_ca=ca\n[ca]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=sha256\n' > ca.cnf
openssl ca -gencrl -config ca.cnf -keyfile ca.key -cert ca.crt -crldays 3650 -out ca.crl.pem 2> /dev/null
openssl crl -in ca.crl.pem -outform DER -out ca.crl
openssl pkcs12 -export -inkey signer.key -in signer.crt -certfile ca.crt -name signer -passout "pass:$pin" -out signer.p12

printf 'name=SoftHSM\nlibrary=%s\nslotListIndex=0\n' "$lib" > pkcs11.cfg
keytool -importkeystore -noprompt -srckeystore signer.p12 -srcstoretype PKCS12 -srcstorepass "$pin" \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" -addprovider SunPKCS11 -providerArg pkcs11.cfg > /dev/null
cp "$lib" "$dir/eps2003csp11.dll"
cp "$lib" "$tmp/eps2003csp11.dll"
echo "token ready in $dir (PIN $pin); export SOFTHSM2_CONF=$dir/softhsm2.conf"
