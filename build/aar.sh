#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to target/classes
# (test-only ones to target/test-classes) and their res to target/aar/res. Then Debian's aapt
# makes R.java for the app and for each AAR package whose classes use its R, and the resource
# package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/tmp $t/classes $t/test-classes $t/generated-sources/r $t/aar/res
for scope in main test; do
	[ "$scope" = main ] && classes=$t/classes || classes=$t/test-classes
	for aar in $t/aar/$scope/*.aar; do
		[ -e "$aar" ] || continue
		name=$(basename "$aar" .aar)
		dir=$t/aar/res/$name
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -q -o "$jar" -d $classes
		done
		rm "$aar"
	done
done
# aapt v1 rejects three things in these res folders.
find $t/aar/res -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
	-e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
	-e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
	-e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
find $t/aar/res -path '*/res/layout*/*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
args=() packages=()
for dir in $t/aar/res/*/; do
	[ -d "$dir/res" ] && args+=(-S "$dir/res")
	package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
	if [ -e "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${package//.//}/R\\$" > /dev/null; then
		packages+=("$package")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
	--extra-packages "$extra" -J $t/generated-sources/r -F $t/files.ap_
