#!/usr/bin/env bash
# Stand-in for a real USB e-signature card: builds a SoftHSM2 token in <folder> holding an RSA
# 2048 key and its qualified-style certificate (CN = a person, serialNumber = T.C. kimlik no,
# keyUsage critical nonRepudiation), issued by a small test CA made here with openssl. The CA
# certificate is stored on the token too and written to <folder>/ca.pem.
#
#   stubs/kart-hazirla.sh <folder> <pin> [tckn]     (needs softhsm2, opensc, openssl)
#
# Prints, on stdout only:  export SOFTHSM2_CONF=<folder>/softhsm2.conf  and  PKCS11=<library>
# so `eval "$(stubs/kart-hazirla.sh /tmp/kart 1234)"` sets both. Running it again wipes and
# redoes the token in that folder.
set -euo pipefail
[ $# -ge 2 ] || { echo "kullanim: $0 <klasor> <pin> [tckn]" >&2; exit 2; }
pin=$2
tckn=${3:-12345678950}
ad="Deniz Kaya"
so_pin=87654321
mkdir -p "$1"
dir=$(cd "$1" && pwd)

lib=""
for l in /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so \
         /usr/local/lib/softhsm/libsofthsm2.so; do
    [ -f "$l" ] && { lib=$l; break; }
done
[ -n "$lib" ] || { echo "libsofthsm2.so bulunamadi (apt-get install softhsm2)" >&2; exit 1; }

# Eski token varsa sil, yeniden kur
rm -rf "$dir/tokens" "$dir/softhsm2.conf" "$dir/ca.pem"
mkdir -p "$dir/tokens"
chmod 700 "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' \
    "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"

# Anahtarlar gecici klasorde; token'a yuklendikten sonra silinir
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"

# Test kok sertifikasi (CA)
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -sha256 \
    -subj "/C=TR/O=Test Sertifika Hizmet Saglayicisi/CN=Test Nitelikli Kok" \
    -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null

# Kart sahibinin anahtari (PKCS#8) ve sertifikasi, yaklasik 2 yil
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out key.pem 2>/dev/null
openssl req -new -key key.pem -out kart.csr -subj "/C=TR/serialNumber=$tckn/CN=$ad"
cat > ext.cnf <<'EXT'
basicConstraints = critical, CA:FALSE
keyUsage = critical, nonRepudiation, digitalSignature
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
EXT
openssl x509 -req -in kart.csr -CA ca.pem -CAkey ca.key -set_serial "0x$(openssl rand -hex 8)" \
    -days 730 -sha256 -extfile ext.cnf -out kart.pem 2>/dev/null
openssl x509 -in kart.pem -outform DER -out kart.der
openssl x509 -in ca.pem -outform DER -out ca.der

# Token: anahtar ve sertifikasi ayni CKA_ID (01) ve etiketle; kok sertifika 02
softhsm2-util --init-token --free --label IMZA --so-pin "$so_pin" --pin "$pin" >&2
softhsm2-util --import key.pem --token IMZA --id 01 --label "$ad" --pin "$pin" >&2
pkcs11-tool --module "$lib" --token-label IMZA --login --pin "$pin" \
    --write-object kart.der --type cert --id 01 --label "$ad" >&2
pkcs11-tool --module "$lib" --token-label IMZA --login --pin "$pin" \
    --write-object ca.der --type cert --id 02 --label "Test Nitelikli Kok" >&2
cp ca.pem "$dir/ca.pem"

printf 'export SOFTHSM2_CONF=%q\n' "$dir/softhsm2.conf"
printf 'PKCS11=%q\n' "$lib"
