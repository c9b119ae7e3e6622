#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi network (not part of the app): a private network namespace, with
# no route out, where eth0 (10.77.0.1/24) is the phone's Wi-Fi interface and two stand-in devices
# (stubs/DeviceStandIn.java) answer on 10.77.0.2 and 10.77.0.3, addresses of eth0's peer dev0.
# Runs the given command inside it, then stops the devices. DEVICES_PID tells the command their
# process, which a test pauses (SIGSTOP) to have no device answer. The app's searches broadcast to
# the subnet: run them only through this script.
# Usage (as root): stubs/wifi-network.sh COMMAND [ARG...]
set -euo pipefail
if [ "${1:-}" != --inside ]; then
  exec unshare -n "$0" --inside "$@"
fi
shift
export PHONE_ADDRESS=10.77.0.1
ip link set lo up
ip link add eth0 type veth peer name dev0
ip addr add $PHONE_ADDRESS/24 dev eth0
ip addr add 10.77.0.2/24 dev dev0
ip addr add 10.77.0.3/24 dev dev0
ip link set eth0 up
ip link set dev0 up

java "$(dirname "$0")/DeviceStandIn.java" 10.77.0.2 200 123456 10.77.0.3 100 654321 &
export DEVICES_PID=$!
trap 'kill $DEVICES_PID' EXIT
until [ "$(ss -Hlun 'sport = :777' | wc -l)" -ge 3 ]; do sleep 0.2; done
"$@"
