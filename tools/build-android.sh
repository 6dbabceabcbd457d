#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's resources with the libraries' through Debian's aapt (writing R and target/resources.ap_),
# and makes the certificate of the backend stand-in (stubs/host) with the trust store the JVM uses.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

res=() packages=()
for scope in main test; do
    for aar in $T/aars/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -e $T/aars/main/$name.aar ] && continue
        dir=$T/aar/$name
        unzip -qo "$aar" -d "$dir"
        # Exit code 11: the jar holds nothing but META-INF.
        unzip -qo "$dir/classes.jar" -d $T/$([ $scope = main ] && echo classes || echo test-classes) -x 'META-INF/*' || [ $? = 11 ]
        # The androidx res that play-services brings clashes with the support library's: left out.
        case "$name" in
            *-28.0.0|*.play-services-*)
                [ -d "$dir/res" ] && res+=(-S "$dir/res")
                packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"));;
        esac
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
# src/main/java already holds the app's Manifest class.
rm -f $T/generated-sources/r/com/elsario/kaliviapackage/Manifest.java

if [ ! -f $T/truststore.p12 ]; then
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext SAN=dns:backend.example,dns:push-backend.example -storetype PKCS12 \
        -keystore $T/backend.p12 -storepass changeit -keypass changeit
    keytool -exportcert -alias backend -keystore $T/backend.p12 -storepass changeit -file $T/backend.cer
    keytool -importcert -noprompt -alias backend -file $T/backend.cer -storetype PKCS12 \
        -keystore $T/truststore.p12 -storepass changeit
fi
