#!/usr/bin/env python3
"""Finds the set of source files that compile together (a javac fixpoint with no implicit sources).
Run from the checkout root:  python3 scripts/compile-set.py [--no-mvn] [--write] [--show PREFIX]
  --no-mvn   skip 'mvn clean process-sources' (R, AAR classes and Kotlin classes must be in target/)
  --write    rewrite the pom's excludes block (between the BEGIN/END excludes markers)
  --show P   list left-out files under src/main/java/P with their first own error (root causes first)
Twins (com/quarovex/freeppmobile/android files with a same-path file under com/elvefen/faces/android) always stay out.
"""
import os, re, subprocess, sys
args = sys.argv[1:]
root = os.getcwd()
SRC = root + '/src/main/java'
if '--no-mvn' not in args:
    r = subprocess.run(['mvn', '-q', '-B', 'clean', 'process-sources'], capture_output=True, text=True)
    if r.returncode:
        print(r.stdout[-4000:], r.stderr[-4000:]); sys.exit(1)
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], capture_output=True)
cp = open('target/cp.txt').read().strip() + ':' + root + '/target/classes'
roots = [SRC, root + '/stubs/java', root + '/target/generated-sources/r']
def walk(d):
    out = []
    for dp, _, fs in os.walk(d):
        out += [os.path.join(dp, f) for f in fs if f.endswith('.java')]
    return out
src_files = walk(SRC)
fixed = set(walk(roots[1]) + walk(roots[2]))
Q = SRC + '/com/quarovex/freeppmobile/android/'
E = SRC + '/com/elvefen/faces/android/'
twins = set(f for f in src_files if f.startswith(Q) and os.path.exists(E + f[len(Q):]))
cur = set(src_files) - twins
first_errors = {}
it = 0
os.makedirs('target/pass-out', exist_ok=True)
while True:
    it += 1
    with open('target/pass-files.txt', 'w') as fh:
        fh.write('\n'.join(sorted(cur | fixed)))
    r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000', '-proc:none', '-implicit:none',
                        '-sourcepath', '/nonexistent', '-cp', cp, '-d', 'target/pass-out', '@target/pass-files.txt'],
                       capture_output=True, text=True)
    bad = {}
    for m in re.finditer(r'^(/\S+\.java):(\d+): error: (.*)$', r.stderr, re.M):
        bad.setdefault(m.group(1), (it, m.group(2) + ': ' + m.group(3)))
    for f, e in bad.items():
        first_errors.setdefault(f, e)
    print('pass', it, 'files', len(cur), 'failing', len(bad), file=sys.stderr)
    bf = [f for f in bad if f in fixed]
    if bf:
        print('ERRORS IN STUBS/R (fix these):'); [print(' ', f, bad[f][1]) for f in bf]
    if not set(bad) - fixed:
        break
    cur -= set(bad)
good = cur
rel = lambda f: os.path.relpath(f, SRC)
print('compiled: %d of %d files (twins out: %d)' % (len(good), len(src_files), len(twins)))
if '--show' in args:
    p = args[args.index('--show') + 1]
    rows = sorted((first_errors.get(f, (99, '?'))[0], rel(f), first_errors.get(f, (0, 'twin'))[1])
                  for f in src_files if f not in good and rel(f).startswith(p))
    for n, f, e in rows:
        print(('ROOT ' if n == 1 else 'dep%d ' % n) + f + ':' + e)
if '--write' in args:
    all_files = set(src_files) | fixed
    inc_dirs = set()
    for f in good | fixed:
        for r0 in roots:
            if f.startswith(r0 + '/'):
                d = os.path.dirname(os.path.relpath(f, r0))
                while d:
                    inc_dirs.add(d); d = os.path.dirname(d)
                inc_dirs.add('')
    pats = []
    def visit(d):
        full = os.path.join(SRC, d)
        entries = sorted(os.listdir(full))
        for e in entries:
            p = os.path.join(d, e)
            if os.path.isdir(os.path.join(SRC, p)):
                if p not in inc_dirs:
                    pats.append(p + '/**')
                else:
                    visit(p)
            elif e.endswith('.java') and os.path.join(SRC, p) not in good:
                pats.append(p)
    visit('')
    pom = open('pom.xml').read()
    block = ''.join('            <exclude>%s</exclude>\n' % p for p in pats)
    pom = re.sub(r'(<!-- BEGIN excludes[^\n]*\n)(.*?)(\s*<!-- END excludes)', lambda m: m.group(1) + block.rstrip('\n') + m.group(3), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    print('pom excludes written:', len(pats), 'patterns')
