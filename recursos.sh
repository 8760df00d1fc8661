#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes into target/classes,
# test-only ones into target/test-classes), links the app's res with every AAR's res through aapt
# and compiles the library R classes. Run by the build (exec-maven-plugin, generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/r && mkdir -p $t/aar-res $t/r $t/classes $t/test-classes
paquetes=()
opciones=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  nombre=$(basename "$aar" .aar)
  destino=$t/classes; [[ $aar == */test/* ]] && destino=$t/test-classes
  tmp=$t/aar-res/$nombre
  mkdir -p "$tmp"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qo "$jar" -d "$destino"; fi
  done
  if [[ $destino == $t/classes && -d $tmp/res ]]; then
    # aapt1 with the API 29 framework rejects android:lStar and <id name=...>.
    find "$tmp/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    opciones+=(-S "$tmp/res")
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${opciones[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -J $t/r -F $t/resources.ap_
# The app's own R is the committed src/main/java/com/obretec/reproductor/R.java.
rm $t/r/com/obretec/reproductor/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obretec.reproductor
FIN
