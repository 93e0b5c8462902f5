#!/usr/bin/env bash
# Recursos y clases de las dependencias Android, para compilar y para Robolectric (el anfitrión):
# las clases de cada AAR van a target/classes, y aapt compila el manifiesto y todos los recursos en un solo
# apk, con las clases R de las librerías. La R de la app es la de src/main/java.
set -euo pipefail
t=target
plataforma=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/atributos/res/values
capas=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
paquetes=com.getcapacitor.android
for archivo in $t/aar/*.aar; do
  aar=${archivo%.aar}
  # Cada AAR se desempaqueta una sola vez, hasta el próximo mvn clean.
  if [ ! -d "$aar" ]; then
    unzip -qo "$archivo" -d "$aar"
    [ ! -f "$aar/classes.jar" ] || unzip -qo "$aar/classes.jar" -d $t/classes
    # aapt v1 no lee la forma corta de aapt2 <id name="x"/>.
    [ ! -d "$aar/res" ] || find "$aar/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  if [ -d "$aar/res" ]; then
    capas+=(-S "$aar/res")
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done

# Atributos que el framework-res de Debian (API 29) no tiene, con sus ids reales.
cat > $t/atributos/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $t/atributos/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="foregroundServiceType"><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M $t/atributos/AndroidManifest.xml -S $t/atributos/res -F $t/atributos.apk

# Los avisos «entry index … is beyond type entryCount» son de los atributos añadidos: se callan.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $t/atributos.apk -I $plataforma \
  "${capas[@]}" -A node_modules/@capacitor/android/capacitor/src/main/assets \
  -F $t/recursos.apk -J $t/generated-sources/r --extra-packages $paquetes \
  2> >(grep -v 'is beyond type entryCount' >&2)
rm -f $t/generated-sources/r/app/soldalio/documentos/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.apk
android_custom_package=app.soldalio.documentos
EOT

# El sustituto de la Files API (stubs/anfitrion) atiende aquí, en HTTPS: su certificado y el nombre del servidor.
if [ ! -f $t/servidor.p12 ]; then
  keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.anthropic.com \
    -ext SAN=dns:api.anthropic.com -storetype PKCS12 -keystore $t/servidor.p12 -storepass anfitrion
fi
echo '127.0.0.1 api.anthropic.com localhost' > $t/hosts
