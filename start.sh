#!/bin/bash
# Starts the game in MicroEmulator, the stand-in for the phone, on a 176 x 208 screen.
# Builds first when the suite is missing or older than its sources. The phone's record stores
# (options, saved levels, hi-scores) are kept in phone-home/, which git ignores.
set -e
cd "$(dirname "$0")"

if [ ! -f target/MirorenWarriors.jar ] || [ -n "$(find pom.xml src stubs -newer target/MirorenWarriors.jar -type f | head -1)" ]; then
    mvn -q -B package -DskipTests
fi

home="$PWD/phone-home"
mkdir -p "$home/.microemulator"
config="$home/.microemulator/config2.xml"
if ! grep -q recordStoreManager "$config" 2>/dev/null; then
    echo '<config><recordStoreManager class="phone.PhoneRecordStoreManager"/></config>' > "$config"
fi

exec java -Duser.home="$home" -cp target/MirorenWarriors-stubs.jar:target/microemulator.jar \
    org.microemu.app.Main --resizableDevice 176 208 --quit \
    --appclasspath target/MirorenWarriors.jar --propertiesjad src/main/jad/MirorenWarriors.jad IW.Miroren_Warriors
