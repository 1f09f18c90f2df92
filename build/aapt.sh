#!/usr/bin/env bash
# Packs src/main/AndroidManifest.xml and src/main/res, with the AndroidX AARs' res, into target/resources.ap_
# (binary resources, which Robolectric reads through src/test/resources/com/android/tools/test_config.properties),
# and writes the R classes of the AndroidX libraries into target/generated-sources/androidx-r: each holds only the
# fields of its AAR's R.txt, with the numbers aapt gave them. The app's own R classes are in the source and keep
# their numbers: src/main/res/values/public.xml pins them.
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res), and the AARs
# opened by the androidx helper build (mvn -q -f libs/androidx/pom.xml install).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=libs/androidx/target/aars
AARRES=libs/androidx/target/aar-res
OUT=target/generated-sources/androidx-r
SYM=target/aapt-symbols
[ -d "$AARRES" ] || mvn -q -f libs/androidx/pom.xml install
rm -rf "$OUT" "$SYM" && mkdir -p "$OUT" "$SYM"
# The R classes of the code give anim the type 0x7f01, and aapt 1 wants attr, when there is one, to be the first
# type: so the AARs' res go in without their attributes (declare-styleable, attr, items and ?attr references of
# their own namespace; framework attributes stay); their R fields for those attributes are 0. Also left out:
# aapt 2's macros (their text goes in), res dirs newer than API 29, fraction dimens (kept as fraction items).
AARCOPY=target/aapt-aar-res
rm -rf "$AARCOPY" && mkdir -p "$AARCOPY"
aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z_0-9]+: flags=0x40000000' | sed -E 's#android:attr/([^:]+):.*#\1#' > target/framework-attrs.txt
python3 - "$AARRES" "$AARCOPY" target/framework-attrs.txt <<'PY'
import os, re, shutil, sys
src, dst, fw = sys.argv[1:]
fw = set(open(fw).read().split())
def ref(v):   # ?attr/x, ?x, ?android:attr/x -> a framework attribute or None
    m = re.fullmatch(r'\?(android:)?(attr/)?([A-Za-z_0-9]+)', v.strip())
    return ('?android:attr/' + m.group(3)) if m and m.group(3) in fw else None
def item(m):
    name, extra, val = m.group(1), m.group(2), m.group(3)
    if 'type=' in extra: return m.group(0)
    if not name.startswith('android:') or name[8:] not in fw: return ''
    if val.strip().startswith('?'):
        r = ref(val)
        return '<item name="%s">%s</item>' % (name, r) if r else ''
    return m.group(0)
def attr(m):
    full, ns, name, val = m.group(0), (m.group(1) or '').rstrip(':'), m.group(2), m.group(3)
    if ns == 'xmlns': return full
    if ns and ns != 'android': return ''
    if ns == 'android' and name not in fw: return ''
    if val.startswith('?'):
        r = ref(val) or ('@android:color/darker_gray' if name.lower().endswith('color') else None)
        return ' %s="%s"' % (ns + ':' + name if ns else name, r) if r else ''
    return full
macros = {}   # aapt 2's <macro> (material): its uses get its text
for root, dirs, files in os.walk(src):
    for f in files:
        if '/values' in root and f.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2).strip()
def unmacro(s):
    for _ in range(3):
        s = re.sub(r'@macro/([A-Za-z_0-9.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
    return s
for root, dirs, files in os.walk(src):
    for f in files:
        p = os.path.join(root, f); q = os.path.join(dst, os.path.relpath(p, src))
        if re.search(r'-v(3\d|[4-9]\d)\b', os.path.basename(root)): continue   # newer than aapt's framework (API 29)
        os.makedirs(os.path.dirname(q), exist_ok=True)
        if not f.endswith('.xml'):
            shutil.copy(p, q); continue
        s = unmacro(open(p, encoding='utf-8').read())
        if '/values' in root:
            s = re.sub(r'<declare-styleable\b.*?</declare-styleable>', '', s, flags=re.S)
            s = re.sub(r'<macro\b.*?</macro>', '', s, flags=re.S)   # aapt 2 only
            s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', s)
            s = re.sub(r'<attr\b[^>]*/>', '', s)
            s = re.sub(r'<attr\b[^>]*>.*?</attr>', '', s, flags=re.S)
            s = re.sub(r'<item name="([^"]+)"([^>]*)>([^<]*)</item>', item, s)
        else:
            s = re.sub(r'\s([A-Za-z]+:)?([A-Za-z_]+)="([^"]*)"', attr, s)
        open(q, 'w', encoding='utf-8').write(s)
PY
res_args=(-S src/main/res)
for d in "$AARCOPY"/*/; do res_args+=(-S "${d%/}"); done
# The app's assets, with the texts that core.Lang reads (Defines.fileTexts): its default table is the app's strings.
rm -rf target/assets && mkdir -p target/assets/texts/core/values
cp -r src/main/assets/. target/assets/
cp src/main/res/values/strings.xml target/assets/texts/core/values/strings.xml
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" -A target/assets \
  -F target/resources.ap_ -J "$SYM" --output-text-symbols "$SYM"
python3 - target/resources.ap_ <<'PY'
# Moves the anim type from id 0x02 (where aapt 1 must put it, as it keeps 0x01 for attr) to 0x01, the number the
# R classes give it: the type's chunks, the type-name pool and every reference in the table and compiled XML.
import struct, sys, zipfile, shutil, os
ap = sys.argv[1]
FROM, TO = 0x02, 0x01
def patch_refs(b):
    b = bytearray(b)
    pat = b'\x08\x00\x00\x01'
    i = b.find(pat)
    while i >= 0:
        if i + 8 <= len(b) and b[i + 7] == 0x7f and b[i + 6] == FROM: b[i + 6] = TO
        i = b.find(pat, i + 1)
    return bytes(b)
def patch_arsc(b):
    b = bytearray(patch_refs(b))
    _, hs, size, npkg = struct.unpack_from('<HHII', b, 0)
    off = hs
    while off < len(b):
        ctype, chs, csize = struct.unpack_from('<HHI', b, off)
        if ctype == 0x0200:
            ts = struct.unpack_from('<I', b, off + 268)[0] + off
            assert struct.unpack_from('<H', b, ts)[0] == 0x0001
            sp_hs = struct.unpack_from('<H', b, ts + 2)[0]
            o0, o1 = struct.unpack_from('<II', b, ts + sp_hs)
            struct.pack_into('<II', b, ts + sp_hs, o1, o0)   # names of types 1 and 2 change places
            sub = off + chs
            while sub < off + csize:
                t, h, s = struct.unpack_from('<HHI', b, sub)
                if t in (0x0201, 0x0202):
                    # aapt leaves an empty attr type at 0x01: the two ids change places
                    assert b[sub + 8] != TO or struct.unpack_from('<I', b, sub + 12)[0] == 0, 'type 0x%02x is taken' % TO
                    if b[sub + 8] in (FROM, TO): b[sub + 8] ^= FROM ^ TO
                sub += s
        off += csize
    return bytes(b)
tmp = ap + '.tmp'
with zipfile.ZipFile(ap) as zin, zipfile.ZipFile(tmp, 'w') as zout:
    for info in zin.infolist():
        data = zin.read(info)
        if info.filename == 'resources.arsc': data = patch_arsc(data)
        elif info.filename.endswith('.xml'): data = patch_refs(data)
        zout.writestr(info, data)
os.replace(tmp, ap)
PY
python3 - "$SYM/R.txt" "$AARS" "$OUT" <<'PY'
import os, re, sys
sym_file, aars, out = sys.argv[1:]
vals = {}
for line in open(sym_file):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    if typ == 'anim': val = val.replace('0x7f02', '0x7f01')   # moved above, as the R classes number it
    vals[(typ, name)] = (kind, val)
pkgs = {}
for aar in sorted(os.listdir(aars)):
    rtxt, man = os.path.join(aars, aar, 'R.txt'), os.path.join(aars, aar, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(man)) or os.path.getsize(rtxt) == 0:
        continue
    pkg = re.search(r'package="([\w.]+)"', open(man).read()).group(1)
    fields = pkgs.setdefault(pkg, {})
    arrays = {}
    for line in open(rtxt):
        kind, typ, name, val = line.rstrip('\n').split(' ', 3)
        if typ != 'styleable':
            fields.setdefault(typ, {})[name] = (kind, None)
        elif kind == 'int[]':
            arrays[name] = [int(x, 16) for x in val.strip('{} ').split(',') if x.strip()]
            fields.setdefault(typ, {})[name] = (kind, None)
        else:   # an index into the array above
            fields[typ][name] = (kind, int(val))
    # no styleable is packed (their attributes stay out, see above): each array keeps the AAR's framework
    # attribute ids and 0 for its own ones, sorted as obtainStyledAttributes wants, with its indices to match
    newpos = {}
    for arr, ids in arrays.items():
        order = sorted(range(len(ids)), key=lambda i: ids[i])
        fields['styleable'][arr] = ('int[]', '{ %s }' % ', '.join('0x%x' % ids[i] for i in order))
        newpos[arr] = {old: new for new, old in enumerate(order)}
    for name, (kind, v) in list(fields.get('styleable', {}).items()):
        if kind == 'int' and isinstance(v, int):
            arr = max((a for a in arrays if name.startswith(a + '_')), key=len)
            fields['styleable'][name] = (kind, str(newpos[arr][v]))
for pkg, types in pkgs.items():
    d = os.path.join(out, *pkg.split('.')); os.makedirs(d, exist_ok=True)
    src = ['// generated by build/aapt.sh from the AAR\'s R.txt and the numbers aapt gave', 'package %s;' % pkg, '',
           'public final class R {', '  private R() {}']
    for typ in sorted(types):
        src.append('  public static final class %s {' % typ)
        src.append('    private %s() {}' % typ)
        for name, (kind, v) in sorted(types[typ].items()):
            if v is None:
                v = vals.get((typ, name), (kind, '0'))[1]   # attributes are not packed: 0
            src.append('    public static %s %s = %s;' % (kind, name, v))
        src.append('  }')
    src.append('}')
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(src) + '\n')
print('aapt.sh: R classes for', len(pkgs), 'library packages')
PY
