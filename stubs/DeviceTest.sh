#!/bin/sh
# Stand-in for the device test tool that 测试工具 starts: it notes each start in DeviceTest.txt beside it
echo "$(date '+%Y-%m-%d %H:%M:%S') DeviceTest started" >> "$(dirname "$0")/DeviceTest.txt"
