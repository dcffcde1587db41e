# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and makes
# R from src/main/res and their resources with Debian's aapt (run by Maven in generate-sources).
set -e
cd target
mkdir -p r classes
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  v=$d/res/values/values.xml
  [ ! -f "$v" ] || sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/g' "$v"
  if [ -s "$d/R.txt" ]; then
    [ ! -d "$d/res" ] || res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
