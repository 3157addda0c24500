#!/usr/bin/env bash
# Etape de construction (appelee par Maven) : chaque AAR de target/aar est deballe, ses classes
# vont dans target/classes, et aapt lie ses ressources avec celles de l'app en
# target/ressources.ap_, en ecrivant les classes R d'AndroidX dans target/r.
set -e
cd "$(dirname "$0")/target"
S=() P=
for aar in aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then
        # aapt ne connait pas <id name="..."/> : meme ressource sous sa forme <item>.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
        S+=(-S "$d/res")
        P+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
    fi
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${P%:}" -J r -F ressources.ap_
# Le R de l'app reste celui de src/main/java.
rm r/ma/bitar/app/R.java
