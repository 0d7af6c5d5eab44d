#!/usr/bin/env bash
# Does at generate-sources what the Android build would: unpacks the AARs that Maven copied to
# target/aars into target/classes, makes R with Debian's aapt from the app's and the AARs'
# resources (and packs them with the assets into target/app-res.apk for Robolectric), and writes
# BuildConfig from the two build settings it is given: the server's address and the app's token.
set -euo pipefail
cd "$(dirname "$0")/.."
server=$1 token=$2
T=target A=target/aar G=target/gen
rm -rf "$A" "$G"
mkdir -p "$A" "$G" "$T/classes"
res=() packages=()
for f in "$T"/aars/*.aar; do
    d="$A/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$T/app-res.apk"
cat > "$G/BuildConfig.java" <<JAVA
package com.zenritra.glean.youtube;

public final class BuildConfig {
    public static final String SERVER_URL = "$server";
    public static final String APP_TOKEN = "$token";
}
JAVA
javac -nowarn -d "$T/classes" $(find "$G" -name '*.java')
