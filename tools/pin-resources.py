#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml, pinning each resource the res folder defines
to the number the given com/pelvorio/kuaima/R.java has for it. Run after adding resources:
python3 tools/pin-resources.py  (needs target/aar from a first `mvn generate-sources`)"""
import os, re, glob
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RJAVA = ROOT + '/src/main/java/com/pelvorio/kuaima/R.java'
RES = ROOT + '/src/main/res'
AAR_RES = [ROOT + '/target/aar/zxing-android-embedded/res', ROOT + '/target/aar/android-times-square/res']  # the -S dirs the pom gives aapt
SKIP = {'public.xml', 'ids.xml'}
# aapt (v1) must put attr at type 0x01 ("First type is not attr!"), but R.java has anim=0x01, attr=0x02:
# neither type can keep R.java's numbers, so both are left unpinned (no code reads kuaima.R.anim/attr).
NOPIN = {'anim', 'attr'}

# 1. R.java: (type, name) -> id
rids = {}
typ = None
for line in open(RJAVA, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        typ = m.group(1); continue
    if typ == 'styleable':
        continue
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and typ:
        rids[(typ, m.group(1))] = int(m.group(2))

# 2. resources defined in the res folders
VALTAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
           'integer': 'integer', 'bool': 'bool', 'drawable': 'drawable', 'array': 'array',
           'string-array': 'array', 'integer-array': 'array', 'plurals': 'plurals', 'fraction': 'fraction',
           'enum': 'id', 'flag': 'id'}   # aapt makes an id for each enum/flag value name
ORIG = {}   # R field name -> resource name with dots (styles)
def defined_in(resdir, own):
    out = set(); ids = set()
    for d in sorted(os.listdir(resdir)):
        t = d.split('-')[0]
        for f in sorted(os.listdir(os.path.join(resdir, d))):
            p = os.path.join(resdir, d, f)
            if t == 'values':
                if f in SKIP and own:
                    continue
                s = open(p, encoding='utf-8').read()
                s = re.sub(r'<!--.*?-->', '', s, flags=re.S)
                for m in re.finditer(r'<(\w[\w-]*)\s[^>]*?\bname="([^"]+)"[^>]*>', s):
                    tag, name = m.group(1), m.group(2)
                    if '.' in name: ORIG[(VALTAGS.get(tag, tag), name.replace('.', '_'))] = name
                    name = name.replace('.', '_')
                    if tag == 'item':
                        mt = re.search(r'\btype="(\w+)"', m.group(0))
                        if mt:
                            out.add((mt.group(1), name))
                            if mt.group(1) == 'id': ids.add(name)
                    elif tag in VALTAGS and not name.startswith('android:'):
                        out.add((VALTAGS[tag], name))
                        if VALTAGS[tag] == 'id': ids.add(name)
            else:
                out.add((t, f.split('.')[0]))
                if f.endswith('.xml'):
                    s = open(p, encoding='utf-8', errors='replace').read()
                    for n in re.findall(r'"@\+id/(\w+)"', s):
                        ids.add(n)
    out |= {('id', n) for n in ids}
    return out, ids

own, own_ids = defined_in(RES, True)
allres = set(own)
for r in AAR_RES:
    allres |= defined_in(r, False)[0]

# ids the code reads through the generated R classes (store + common) must exist too
code_ids = set()
JAVA = ROOT + '/src/main/java'
for dp, _, fs in os.walk(JAVA):
    for f in fs:
        if not f.endswith('.java'): continue
        p = os.path.join(dp, f)
        s = open(p, encoding='utf-8', errors='replace').read()
        if '/com/renmera/store' in p or 'import com.pelvorio.common.R;' in s:
            code_ids |= set(re.findall(r'\bR\.id\.(\w+)', s))
        code_ids |= set(re.findall(r'com\.renmera\.store\.R\.id\.(\w+)', s))
        code_ids |= set(re.findall(r'com\.pelvorio\.common\.R\.id\.(\w+)', s))
allres |= {('id', n) for n in code_ids}

pinned = sorted((rids[k], k) for k in allres if k in rids and k[0] not in NOPIN)
missing = sorted(k for k in allres if k not in rids and k[0] != 'id' or (k[0] == 'id' and k not in rids and k[1] in own_ids))
with open(RES + '/values/public.xml', 'w', encoding='utf-8') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i, (t, n) in pinned:
        o.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, ORIG.get((t, n), n), i))
    o.write('</resources>\n')
with open(RES + '/values/ids.xml', 'w', encoding='utf-8') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i, (t, n) in pinned:
        if t == 'id':
            o.write('    <item type="id" name="%s"/>\n' % n)
    o.write('</resources>\n')
print('pinned', len(pinned), 'ids', sum(1 for _, k in pinned if k[0] == 'id'))
if missing:
    print('defined but not in R.java (left unpinned):', ' '.join('%s/%s' % k for k in missing))
