#!/usr/bin/env bash
# The README's commands. Installs what Maven can't fetch, starts the local servers from stubs/ (sshd and the
# stunnel4 PSK server; the config server runs inside the JVM), then:
#   bash build/run.sh test    builds and runs the tests
#   bash build/run.sh start   launches the app under Robolectric and prints its screens (-Dconnect=true also connects)
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
missing=()
command -v aapt2 >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
[ -x /usr/sbin/sshd ] || missing+=(openssh-server)
command -v stunnel4 >/dev/null || missing+=(stunnel4)
command -v mvn >/dev/null || missing+=(maven)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    apt-get install -y -qq "${missing[@]}"
fi
bash stubs/servers.sh start
case "${1:-test}" in
    test) mvn -B test ;;
    start) shift; mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false "$@" ;;
    *) echo "usage: build/run.sh test|start [-Dconnect=true]" >&2; exit 2 ;;
esac
