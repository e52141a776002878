#!/usr/bin/env python3
"""Brings into the build every main source file that compiles: compiles them all with javac,
drops the files that have errors, again until none has, and writes the dropped files into the
pom's compiler excludes (between the BUILD-EXCLUDES markers). Run after `mvn generate-sources`.
  python3 .ci/excludes.py          rewrite the pom's list
  python3 .ci/excludes.py FILE..   also print the errors of these files (why they stay out)
The build folder is $BUILD_DIR (default target), as given to mvn with -Dbuild.dir."""
import os, re, subprocess, sys, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
SRC, T = 'src/main/java', os.environ.get('BUILD_DIR', 'target')
cpfile = T + '/compile.cp'
if not os.path.exists(cpfile):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                    '-Dbuild.dir=' + os.path.abspath(T), '-Dmdep.outputFile=' + os.path.abspath(cpfile)], check=True)
cp = open(cpfile).read().strip() + ':' + T + '/classes-aar'
files = set()
for root in (SRC, T + '/generated-sources/r'):
    for d, _, fs in os.walk(root):
        files.update(os.path.join(d, f) for f in fs if f.endswith('.java'))
tmp, why = tempfile.mkdtemp(), {}
out, args = tmp + '/out', tmp + '/args'
while True:
    subprocess.run(['rm', '-rf', out]); os.makedirs(out)
    with open(args, 'w') as f:
        f.write('\n'.join(sorted(files)))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '-source', '8', '-target', '8', '-encoding', 'UTF-8',
                        '-Xmaxerrs', '100000', '-implicit:none', '-sourcepath', '', '-cp', cp, '-d', out,
                        '@' + args], capture_output=True, text=True)
    bad = {}
    for m in re.finditer(r'^(\S+\.java):\d+: error: (.*)$', r.stderr, re.M):
        bad.setdefault(m.group(1), []).append(m.group(2))
    bad = {f: e for f, e in bad.items() if f in files}
    if r.returncode == 0 or not bad:
        if r.returncode:
            sys.exit(r.stderr[-3000:])
        break
    why.update(bad)
    files -= set(bad)
excl = sorted(os.path.relpath(f, SRC) for f in why if f.startswith(SRC))
pom = open('pom.xml').read()
a, b = pom.index('<!-- BUILD-EXCLUDES -->'), pom.index('<!-- /BUILD-EXCLUDES -->')
pad = '\n            '
pom = pom[:a] + '<!-- BUILD-EXCLUDES -->' + ''.join(pad + '<exclude>%s</exclude>' % e for e in excl) + pad + pom[b:]
open('pom.xml', 'w').write(pom)
print('%d files build, %d stay out' % (len([f for f in files if f.startswith(SRC)]), len(excl)))
for f in sys.argv[1:]:
    for e in why.get(f, []):
        print(f + ': ' + e)
