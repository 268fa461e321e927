#!/usr/bin/env bash
# Called by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the
# AndroidX libraries that maven-dependency-plugin copied (target/aars for the app, target/test-aars
# for the tests) into target/classes and target/test-classes, then builds the resource table
# (target/resources.ap_) and the app's libraries' R classes with Debian's aapt. The app's own R is the
# committed src/main/java/com/example/lytestickapp/R.java; res/values/public.xml keeps its ids.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes
res=() packages=()
unpack() { # $1: folder of copied libraries, $2: class folder they go to
    for lib in $t/$1/*; do
        case $lib in
        *.jar) unzip -qo "$lib" -d $t/$2 ;;
        *.aar)
            dir=$t/aar-res/$(basename "$lib" .aar)
            unzip -qo "$lib" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d $t/$2
            done
            [ $2 = classes ] || continue # the tests' libraries need no resources
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
            if [ -d "$dir/res" ]; then
                # Debian's aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
                find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
                    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
                res+=(-S "$dir/res")
            fi ;;
        esac
    done
}
unpack aars classes
unpack test-aars test-classes
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $t/generated-sources/r/com/example/lytestickapp/R.java
