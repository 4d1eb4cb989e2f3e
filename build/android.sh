#!/usr/bin/env bash
# 빌드 보조: AAR 클래스와 라이브러리 R 클래스를 target/classes에 넣고,
# aapt로 리소스 APK(target/app.ap_)를 만든 뒤 Robolectric 설정을 쓴다.
# 사용: bash build/android.sh <framework-res.apk>  (pom.xml의 generate-resources 단계)
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
T=$ROOT/target
rm -rf "$T/aar-r"
mkdir -p "$T/classes" "$T/aar-r" "$T/test-classes/com/android/tools"

# AAR마다 classes.jar를 풀고, R.txt가 있으면 그 패키지와 함께 넘긴다.
args=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml)
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
  if [ -s "$d/R.txt" ]; then
    args+=("pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" "$d/R.txt")
  fi
done

# 라이브러리 리소스는 병합하지 않으므로 그 id는 태그 키로만 쓰인다: 이름마다 겹치지 않는 값을 준다.
# styleable 인덱스와 배열은 R.txt 값 그대로 둔다.
awk -v out="$T/aar-r" '
  function flush(  t, dir) {
    if (cur == "") return
    dir = out "/" cur; gsub(/\./, "/", dir); system("mkdir -p " dir)
    f = dir "/R.java"
    printf "package %s;\n\npublic final class R {\n", cur > f
    for (t in body) printf "    public static final class %s {\n%s    }\n", t, body[t] > f
    print "}" > f
    close(f); delete body
  }
  FNR == 1 { flush(); cur = pkg }
  {
    if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); line = "public static int[] " $3 " = " v ";" }
    else if ($2 == "styleable") line = "public static int " $3 " = " $4 ";"
    else {
      k = $2 "/" $3
      if (!(k in ids)) ids[k] = sprintf("0x%08x", 2113929216 + (++n))
      line = "public static int " $3 " = " ids[k] ";"
    }
    body[$2] = body[$2] "        " line "\n"
  }
  END { flush() }
' "${args[@]}"
javac -nowarn -d "$T/classes" $(find "$T/aar-r" -name R.java)

# 앱 리소스: res/values/public.xml이 R.java의 id를 고정한다.
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$FW" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/app.ap_
PROPS
