import glob, io, os, re, subprocess, sys, zipfile
from xml.etree import ElementTree as ET
aa, T = sys.argv[1], os.path.abspath('target')
A, FW, PKG = T + '/aapt', '/usr/share/android-framework-res/framework-res.apk', 'com.caldezo'
def run(*a):
    p = subprocess.run(a, capture_output=True, text=True)
    if p.returncode: sys.exit(p.stderr)
    return p.stdout
def write(p, s):
    os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, 'w').write(s)
    return p
aars = []
for scope, out in ('main', 'classes'), ('test', 'test-classes'):
    for f in sorted(glob.glob(f'{T}/aar/{scope}/*.aar')):
        d = f[:-4]
        if not os.path.isdir(d):
            with zipfile.ZipFile(f) as z:
                for j in [n for n in z.namelist() if re.fullmatch(r'classes\.jar|libs/[^/]+\.jar', n)]:
                    zipfile.ZipFile(io.BytesIO(z.read(j))).extractall(f'{T}/{out}')
                z.extractall(d + '.tmp')
            for v in glob.glob(d + '.tmp/res/values*/*.xml'):
                s = open(v).read()
                write(v, re.sub(r'<id(\s)', r'<item type="id"\1', s).replace('</id>', '</item>'))
            os.rename(d + '.tmp', d)
        aars.append((d, out))
done = A + '/done'
if os.path.exists(done) and max(map(os.path.getmtime, ['pom.xml', 'src/main/AndroidManifest.xml', __file__, *glob.glob('src/main/res/*/*')])) < os.path.getmtime(done):
    sys.exit()
ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
ET.register_namespace('tools', 'http://schemas.android.com/tools')
m = ET.parse('src/main/AndroidManifest.xml')
for d, out in aars:
    if out == 'test-classes':
        m.find('application').extend(ET.parse(d + '/AndroidManifest.xml').iter('activity'))
write(A + '/AndroidManifest.xml', ET.tostring(m.getroot(), 'unicode').replace('${applicationId}', PKG))
os.makedirs(A + '/assets', exist_ok=True), os.makedirs(A + '/r', exist_ok=True)
# Framework resources newer than Debian's framework-res.apk (API 29): a stub "android" package with android-all's ids.
fw = {(t, n.replace('.', '_')) for t, n in re.findall(r'spec resource 0x\w+ android:(\w+)/([^:]+):', run('aapt', 'd', 'resources', FW))}
types = [n[10:-6] for n in zipfile.ZipFile(aa).namelist() if re.fullmatch(r'android/R\$\w+\.class', n) and 'styleable' not in n]
xml, t = [], None
for l in run('javap', '-constants', '-cp', aa, *['android.R$' + c for c in types]).splitlines():
    t = re.findall(r'class android\.R\$(\w+)', l) or t
    f = re.findall(r' int (\w+) = (-?\d+);', l)
    if f and (t[0], f[0][0]) not in fw:
        n = f[0][0]
        xml += [f'<attr name="{n}"/>' if t[0] == 'attr' else f'<item type="{t[0]}" name="{n}">{"" if t[0] == "id" else "@null"}</item>',
                f'<public type="{t[0]}" name="{n}" id="0x{int(f[0][1]):08x}"/>']
write(A + '/stub/res/values/public.xml', '<resources>%s</resources>' % ''.join(xml))
write(A + '/stub/AndroidManifest.xml', '<manifest package="android"/>')
run('aapt', 'package', '-f', '-x', '-M', A + '/stub/AndroidManifest.xml', '-S', A + '/stub/res', '-F', A + '/stub.apk')
res = [r for r in ['src/main/res'] + [d + '/res' for d, _ in aars] if os.path.isdir(r)]
run('aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', A + '/AndroidManifest.xml', '-I', FW, '-I', A + '/stub.apk',
    '-J', A + '/r', '-F', A + '/resources.ap_', '--output-text-symbols', A, *[x for r in res for x in ('-S', r)])
sym = {tuple(l.split()[1:3]): l.rstrip().split(' ', 3) for l in open(A + '/R.txt')}
srcs = {'classes': [A + '/r/com/caldezo/R.java'], 'test-classes': []}
for d, out in aars:
    pkg, by = ET.parse(d + '/AndroidManifest.xml').getroot().get('package'), {}
    for l in open(d + '/R.txt'):
        if tuple(l.split()[1:3]) in sym:
            j, t, n, v = sym[tuple(l.split()[1:3])]
            by.setdefault(t, []).append(f'public static {j} {n}={v};')
    if by:
        body = ''.join(f'public static final class {t}{{{"".join(f)}}}' for t, f in by.items())
        srcs[out].append(write(f'{A}/r/{pkg.replace(".", "/")}/R.java', f'package {pkg};public final class R{{{body}}}'))
for out, s in srcs.items():
    s and run('javac', '-nowarn', '-d', f'{T}/{out}', *s)
write(T + '/test-classes/robolectric-deps.properties', 'org.robolectric\\:android-all\\:%s=%s\n' % (os.path.basename(os.path.dirname(aa)), aa))
write(T + '/test-classes/com/android/tools/test_config.properties', f'android_merged_manifest={A}/AndroidManifest.xml\n'
      f'android_resource_apk={A}/resources.ap_\nandroid_custom_package={PKG}\nandroid_merged_assets={A}/assets\n')
write(done, '')
