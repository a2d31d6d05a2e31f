#!/usr/bin/env bash
# Build step in place of the Android Gradle plugin, which can't run here: puts the classes of the
# AARs that Maven copied to target/aars on the class path and compiles src/main/res with theirs
# through Debian's aapt, generating R for com.photo.translation and every library package.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/r-all $t/generated-sources/r
res=() packages=()
for aar in $t/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    out=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects three newer constructs of these resources
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
                -e 's#(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"#\1#g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    [ "$out" = $t/classes ] || continue
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r-all -F $t/resources.ap_
mkdir -p $t/generated-sources/r/com/photo/translation
mv $t/r-all/com/photo/translation/R.java $t/generated-sources/r/com/photo/translation/R.java
find $t/r-all -name R.java > $t/r-files.txt
javac -nowarn -d $t/classes @$t/r-files.txt
rm -rf $t/r-all
