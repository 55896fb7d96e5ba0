#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun in generate-sources, from the repo root).
# Unpacks each library AAR (copied to target/aars by maven-dependency-plugin) into target/classes, compiles
# every library's res/ and the app's src/main/res with aapt2, and links them all (the app's last) against the
# android-all 14 jar into target/resources.ap_, with the library R classes in target/generated-sources/r and
# the ids of the hand-written R.java kept (--stable-ids). Writes com/android/tools/test_config.properties for
# Robolectric. Library work is cached under target/ so warm builds skip it.
set -euo pipefail
SELF=$(cd "$(dirname "$0")" && pwd)/$(basename "$0")
cd "$(dirname "$SELF")/.."
T=target
APP=com.ixnebex.callblocker
MANIFEST=src/main/AndroidManifest.xml
RJAVA=src/main/java/com/ixnebex/callblocker/R.java
GEN=$T/generated-sources/r
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt" >&2; exit 1; }
mkdir -p $T/aar $T/flat $T/classes $T/test-classes/com/android/tools $GEN

# 1. Libraries: classes (+ libs/*.jar) into target/classes, res/ compiled to target/flat/NAME.zip.
# target/classes or target/test-classes was cleaned: unpack again
[ -d $T/classes/androidx/core ] && [ -d $T/test-classes/androidx/test ] || rm -f $T/aar/*/.done
unpack() {  # $1 = aar, $2 = class output folder
  local n d; n=$(basename "$1" .aar); d=$T/aar/$n
  [ -f $d/.done ] && [ $d/.done -nt "$1" ] && return 0
  rm -rf $d && mkdir -p $d && unzip -q -o "$1" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
  sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1 > $d/package
  rm -f $T/flat/$n.zip && touch $d/.done
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars-test/*.aar; do unpack "$a" $T/test-classes; done   # test-only AARs (androidx.test monitor)

# Debian's aapt2 2.19 rejects <macro> (material 1.12): replace each @macro/NAME by its value, drop the macros.
expand_macros() {
  python3 - "$1" <<'EOF'
import os, re, sys
files = [os.path.join(r, f) for r, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>\n?')
vals = {}
for f in files:
    vals.update(macro.findall(open(f, encoding='utf-8').read()))
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: vals[m.group(1)], macro.sub('\n', s))
    if t != s: open(f, 'w', encoding='utf-8').write(t)
EOF
}
LIBS=() PIDS=()
for d in $T/aar/*/; do
  n=$(basename $d)
  [ -f "$T/aars/$n.aar" ] && [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  LIBS+=("$n")
  if [ ! -f $T/flat/$n.zip ]; then
    grep -rlq '<macro ' $d/res && expand_macros $d/res
    echo "aapt2 compile $n"
    (aapt2 compile --dir $d/res -o $T/flat/$n.part.zip && mv $T/flat/$n.part.zip $T/flat/$n.zip) &
    PIDS+=($!)
    while [ "$(jobs -rp | wc -l)" -ge 2 ]; do wait -n; done   # two at a time
  fi
done
for p in "${PIDS[@]}"; do wait $p; done   # a failed compile stops the build

# 2. The app's resources.
if [ ! -f $T/flat/app.zip ] || [ -n "$(find src/main/res -newer $T/flat/app.zip | head -1)" ]; then
  rm -f $T/flat/app.zip && aapt2 compile --dir src/main/res -o $T/flat/app.zip
fi

# 3. Stable ids: every field of the hand-written R.java keeps its id. The field's resource name is the app's
#    own name that maps to it (dots and dashes become underscores), else the field name (styles: _ -> .).
python3 - $RJAVA src/main/res $APP > $T/stable-ids.new <<'EOF'
import os, re, sys
rjava, res, pkg = sys.argv[1:]
names = {}
for root, _, files in os.walk(res):
    for f in files:
        p = os.path.join(root, f)
        names.setdefault(f.split('.')[0], f.split('.')[0])
        if f.endswith('.xml'):
            for n in re.findall(r'\bname="([^"]+)"', open(p, encoding='utf-8').read()):
                names.setdefault(re.sub(r'[.\-]', '_', n), n)
            for n in re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(p, encoding='utf-8').read()):
                names.setdefault(n, n)
typ = None
for line in open(rjava, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m: typ = m.group(1); continue
    m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m and typ:
        f = m.group(1)
        n = names.get(f, f.replace('_', '.') if typ == 'style' else f)
        print(f'{pkg}:{typ}/{n} = {m.group(2)}')
EOF
cmp -s $T/stable-ids.new $T/stable-ids.txt || mv $T/stable-ids.new $T/stable-ids.txt

# 4. Link (skipped when nothing it reads changed): libraries as overlays, the app's last.
APK=$T/resources.ap_
if [ ! -f $APK ] || [ ! -d $GEN/androidx ] || [ -n "$(find $T/flat $T/stable-ids.txt $MANIFEST "$SELF" -newer $APK | head -1)" ]; then
  # R classes for the packages whose code has one (a non-empty R.txt in the AAR)
  PKGS=$(for a in $T/aars/*.aar; do d=$T/aar/$(basename $a .aar); [ -s $d/R.txt ] && cat $d/package; done | sort -u | paste -sd:)
  R=(); for n in "${LIBS[@]}"; do R+=(-R $T/flat/$n.zip); done
  rm -rf $GEN && mkdir -p $GEN
  echo "aapt2 link ${#LIBS[@]} libraries + app"
  aapt2 link -o $APK.tmp -I $T/aapt/android-all-14.jar --manifest $MANIFEST "${R[@]}" -R $T/flat/app.zip \
    --auto-add-overlay --no-version-vectors --stable-ids $T/stable-ids.txt --java $GEN --extra-packages "$PKGS"
  rm -f $GEN/${APP//.//}/R.java   # the hand-written R.java is the one compiled
  # Each library's R keeps only the fields of its AAR's R.txt (what its code was compiled against): the
  # full tables (69 MB of source in all) made javac take a minute.
  for a in $T/aars/*.aar; do d=$T/aar/$(basename $a .aar); [ -s $d/R.txt ] && echo "$(cat $d/package) $d/R.txt"; done |
  python3 -c '
import re, sys
keep = {}
for line in sys.stdin:
    pkg, rtxt = line.split()
    for l in open(rtxt): keep.setdefault(pkg, set()).add(tuple(l.split()[1:3]))
for pkg, names in keep.items():
    f = sys.argv[1] + "/" + pkg.replace(".", "/") + "/R.java"
    src = re.sub(r"/\*.*?\*/", "", open(f).read(), flags=re.S)
    out, typ = ["package %s;\n\npublic final class R {" % pkg], None
    for m in re.finditer(r"static final class (\w+) \{|public static final int(?:\[\])? (\w+)=(.*?);", src, re.S):
        if m.group(1):
            out.append(("  }\n" if typ else "") + "  public static final class %s {" % m.group(1)); typ = m.group(1)
        elif (typ, m.group(2)) in names:
            out.append("    " + m.group(0).replace("\n", ""))
    open(f, "w").write("\n".join(out) + "\n  }\n}\n")
' $GEN
  mv $APK.tmp $APK
fi

# 5. Where Robolectric finds the manifest and the resource APK (read from the test class path).
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$APK
android_custom_package=$APP
EOF
