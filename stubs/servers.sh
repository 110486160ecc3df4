#!/bin/bash
# Starts/stops the local servers that the config server's (stubs/configserver) server list points
# at, standing in for the product's servers, on loopback only:
#   sshd (Debian openssh-server)   127.0.0.1:2222   password login for the test user, port forwarding on
#   stunnel4 PSK server            127.0.0.1:18443  forwards to 127.0.0.1:18080 (the config server)
#   config server (optional)       127.0.0.1:18080  only with --config-server; needs target/classes
#                                                   (mvn compile; or XDVPN_CLASSES=class path), or
#                                                   start it in-process in tests: ConfigServer.start(18080)
# The test user, its password and the PSK come from stubs/configserver/local.properties, the file the
# config server hands out. Creating the user needs root (CI runs as root).
# Usage: stubs/servers.sh start [--config-server] | stop        (both idempotent)
# apt packages: openssh-server stunnel4 (and a JDK for the config server).
set -eu

HERE=$(cd "$(dirname "$0")" && pwd)
REPO=$(dirname "$HERE")
RUN=${XDVPN_RUN_DIR:-/tmp/xdvpn-servers}
SETTINGS="$HERE/configserver/local.properties"
CLASSES=${XDVPN_CLASSES:-$REPO/target/classes}

prop() {
    sed -n "s/^$1=//p" "$SETTINGS"
}

running() {
    [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null
}

wait_port() {
    i=0
    while ! (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; do
        i=$((i + 1))
        if [ "$i" -ge 50 ]; then
            echo "nothing listens on 127.0.0.1:$1 ($2)" >&2
            exit 1
        fi
        sleep 0.1
    done
}

start_sshd() {
    running sshd && return 0
    user=$(prop ssh_user)
    if ! id "$user" >/dev/null 2>&1; then
        useradd -m -s /bin/sh "$user"
    fi
    echo "$user:$(prop ssh_password)" | chpasswd
    for type in rsa ed25519; do
        [ -f "$RUN/ssh_host_${type}_key" ] || ssh-keygen -q -t "$type" -N '' -f "$RUN/ssh_host_${type}_key"
    done
    mkdir -p /run/sshd
    cat > "$RUN/sshd_config" <<EOF
Port 2222
ListenAddress 127.0.0.1
HostKey $RUN/ssh_host_rsa_key
HostKey $RUN/ssh_host_ed25519_key
PidFile $RUN/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication no
PermitRootLogin no
AllowUsers $user
AllowTcpForwarding yes
X11Forwarding no
EOF
    /usr/sbin/sshd -f "$RUN/sshd_config" -E "$RUN/sshd.log"
    wait_port 2222 sshd
}

start_stunnel() {
    running stunnel && return 0
    printf '%s:%s\n' "$(prop psk_identity)" "$(prop psk_key)" > "$RUN/psk.txt"
    chmod 600 "$RUN/psk.txt"
    cat > "$RUN/stunnel.conf" <<EOF
foreground = no
pid = $RUN/stunnel.pid
output = $RUN/stunnel.log
[psk-server]
accept = 127.0.0.1:18443
connect = 127.0.0.1:18080
PSKsecrets = $RUN/psk.txt
EOF
    if command -v stunnel4 >/dev/null 2>&1; then stunnel4 "$RUN/stunnel.conf"; else stunnel "$RUN/stunnel.conf"; fi
    wait_port 18443 stunnel4
}

start_config_server() {
    running configserver && return 0
    nohup java -cp "$CLASSES" configserver.ConfigServer 18080 > "$RUN/configserver.log" 2>&1 &
    echo $! > "$RUN/configserver.pid"
    wait_port 18080 "config server, see $RUN/configserver.log"
}

stop_one() {
    if running "$1"; then
        pid=$(cat "$RUN/$1.pid")
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ "$i" -lt 50 ]; do
            i=$((i + 1))
            sleep 0.1
        done
    fi
    rm -f "$RUN/$1.pid"
}

case "${1:-}" in
    start)
        mkdir -p "$RUN"
        start_sshd
        start_stunnel
        if [ "${2:-}" = "--config-server" ]; then
            start_config_server
        fi
        echo "sshd 127.0.0.1:2222, stunnel4 127.0.0.1:18443 running (state in $RUN)"
        ;;
    stop)
        for name in configserver stunnel sshd; do
            stop_one "$name"
        done
        ;;
    *)
        echo "usage: $0 start [--config-server] | stop" >&2
        exit 2
        ;;
esac
