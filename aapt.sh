#!/bin/sh
# Unpacks the support library AARs into target/ and makes R and the resource apk with Debian's aapt.
set -e
cd target
mkdir -p aar classes generated-sources/r
overlays=""
packages=""
for f in aars/*.aar; do
	name=$(basename "$f" .aar)
	rm -rf "aar/$name"
	unzip -q -o "$f" -d "aar/$name"
	if [ -f "aar/$name/classes.jar" ]; then
		unzip -q -o "aar/$name/classes.jar" -d classes
	fi
	if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
		overlays="$overlays -S aar/$name/res"
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)
		packages="$packages${packages:+:}$pkg"
	fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $overlays \
	-A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$packages" -J generated-sources/r -F resources.ap_
