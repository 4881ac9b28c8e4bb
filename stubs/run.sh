#!/bin/sh
# Starts the watchdog with stubs/ as the box's folder, beside the stand-in update server; ends the server when the watchdog ends
set -e
cd "$(dirname "$0")"
PORT=8090 # RestPort in soft/AppConfig.txt and the package address in tb_Version.sql
[ -f ../target/watchdog.jar ] || (cd .. && mvn -B -q package)
[ -f soft/SuperBox.jar ] || { mkdir -p ../target/superbox && javac -d ../target/superbox SuperBox.java && jar cfe soft/SuperBox.jar SuperBox -C ../target/superbox .; }
python3 update_server.py $PORT &
SERVER=$!
trap 'kill $SERVER' EXIT
java -jar ../target/watchdog.jar
