#!/bin/sh
# Stands in for a USB card reader with an e-signature card inserted: starts pcscd with the
# vpcd virtual reader driver (Debian vsmartcard-vpcd) and a virtual card (python3-virtualsmartcard)
# that answers with the ATR of a catalogued card type, AKİS by default.
# Needs root and: pcscd pcsc-tools vsmartcard-vpcd python3-virtualsmartcard python3-pycryptodome
#
#   stubs/sanal-okuyucu.sh [ATR]   başlatır (varsayılan: AKiS v1.3, smartcard_list.txt)
#   stubs/sanal-okuyucu.sh stop    durdurur
set -e
DIR=${TMPDIR:-/tmp}/sanal-okuyucu
mkdir -p "$DIR"

if [ "$1" = stop ]; then
    for f in vicc pcscd; do
        [ -f "$DIR/$f.pid" ] && kill "$(cat "$DIR/$f.pid")" 2>/dev/null || true
        rm -f "$DIR/$f.pid"
    done
    exit 0
fi

ATR=${1:-3B9F968131FE45806755454B41451293318073B3A1806B}

# pcscd reads /etc/reader.conf.d/vpcd and so brings up the "Virtual PCD" readers
if ! pidof pcscd >/dev/null; then
    setsid pcscd --foreground >"$DIR/pcscd.log" 2>&1 &
    echo $! >"$DIR/pcscd.pid"
    for i in 1 2 3 4 5 6 7 8 9 10; do
        [ -S /run/pcscd/pcscd.comm ] && break
        sleep 0.5
    done
fi

# The card: vicc's ISO 7816 card with the ATR replaced. Debian installs the module under
# site-packages/virtualsmartcard and ships pycryptodome as "Cryptodome".
PYTHONPATH=/usr/lib/python3/site-packages/virtualsmartcard setsid /usr/bin/python3 - "$ATR" \
    >"$DIR/vicc.log" 2>&1 <<'EOF' &
import logging, sys
try:
    import Crypto
except ImportError:
    import Cryptodome
    sys.modules["Crypto"] = Cryptodome
from virtualsmartcard.VirtualSmartcard import VirtualICC
card = VirtualICC(None, "iso7816", "localhost", 35963, logginglevel=logging.ERROR)
card.os.atr = bytes.fromhex(sys.argv[1])
card.run()
EOF
echo $! >"$DIR/vicc.pid"

# Kart okuyucuda görünene kadar bekle
for i in 1 2 3 4 5 6 7 8 9 10; do
    if timeout 5 pcsc_scan -c -n -t 1 2>/dev/null | tr -d ' ' | grep -qi "ATR:$ATR"; then
        echo "Sanal okuyucu hazır, ATR $ATR"
        exit 0
    fi
    sleep 0.5
done
echo "Sanal okuyucu başlatılamadı; günlükler: $DIR" >&2
exit 1
