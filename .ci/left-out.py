#!/usr/bin/env python3
"""Rewrites each part's left-out.txt: the copies not picked (from ../shared/duplicates.tsv, kept as
they stand in the lists) and the files that do not compile yet, found by compiling every picked file
and leaving out, until the build is clean, each file with an error and each file that names one left
out (lines "not picked", "same bean as" and "older form of" stay as they are). Then rewrites plugin.xml's list of the classes the host calls from the built files, less those that built code creates itself.
Run from the project root: python3 .ci/left-out.py"""
import os, re, subprocess, sys, collections, time

PARTS = ['001', '002', '003', '004']
SRC = '{}_plugin/src/main/java'
REASON = 'does not compile yet: '
# reasons that stay as they are: a copy not picked, or the same bean as a built class in another package
KEPT = ('not picked', 'same bean as', 'older form of')


def read_lists():
    notpicked, old = {}, {}
    for p in PARTS:
        notpicked[p], old[p] = {}, {}
        for line in open(f'{p}_plugin/left-out.txt', encoding='utf-8'):
            if not line.strip():
                continue
            rel, _, why = line.rstrip('\n').partition('\t')
            (notpicked if why.startswith(KEPT) else old)[p][rel] = why
    return notpicked, old


def picked_files(notpicked):
    files = {}
    for p in PARTS:
        base = SRC.format(p)
        for dp, _, fn in os.walk(base):
            for f in fn:
                rel = os.path.relpath(os.path.join(dp, f), base).replace(os.sep, '/')
                if rel.endswith(('.java', '.kt')) and rel not in notpicked[p]:
                    files[rel] = p
    return files


def index(files):
    text = {rel: open(os.path.join(SRC.format(p), rel), encoding='utf-8', errors='replace').read()
            for rel, p in files.items()}
    fqn = {rel: rel.rsplit('.', 1)[0].replace('/', '.') for rel in files}
    by_fqn = {v: k for k, v in fqn.items()}
    by_pkg = collections.defaultdict(dict)
    for rel, name in fqn.items():
        pkg, simple = name.rsplit('.', 1)
        by_pkg[pkg][simple] = rel
    refs = {}
    for rel, t in text.items():
        own_pkg = fqn[rel].rsplit('.', 1)[0]
        words = set(re.findall(r'\b[A-Z]\w*', t))
        r = set()
        imported = set()
        for m in re.finditer(r'^import\s+(static\s+)?([\w.]+?)(\.\*)?\s*;', t, re.M):
            name, star = m.group(2), m.group(3)
            if star:
                for simple, other in by_pkg.get(name, {}).items():
                    if simple in words:
                        r.add(other)
                parts = name.split('.')
            else:
                parts = name.split('.')
                imported.add(parts[-1])
            for i in range(len(parts), 0, -1):
                if '.'.join(parts[:i]) in by_fqn:
                    r.add(by_fqn['.'.join(parts[:i])])
                    break
        for simple, other in by_pkg.get(own_pkg, {}).items():
            if simple in words and simple not in imported and other != rel:
                r.add(other)
        for m in re.finditer(r'\bcom\.solberix\.plugin(?:\.\w+)+', t):
            parts = m.group(0).split('.')
            for i in range(len(parts), 0, -1):
                if '.'.join(parts[:i]) in by_fqn:
                    r.add(by_fqn['.'.join(parts[:i])])
                    break
        refs[rel] = r
    return refs


def close(out, refs):
    changed = True
    while changed:
        changed = False
        for rel, r in refs.items():
            if rel not in out and r & out.keys():
                dep = sorted(r & out.keys())[0]
                out[rel] = REASON + 'uses ' + dep.rsplit('/', 1)[-1].rsplit('.', 1)[0] + ', left out'
                changed = True


def write(notpicked, files, out):
    for p in PARTS:
        lines = [f'{rel}\t{why}' for rel, why in notpicked[p].items()]
        lines += [f'{rel}\t{why}' for rel, why in out.items() if files.get(rel) == p]
        with open(f'{p}_plugin/left-out.txt', 'w', encoding='utf-8') as f:
            f.write(''.join(l + '\n' for l in sorted(lines)))


def compile_errors():
    log = subprocess.run(['mvn', '-o', '-q', '-f', 'plugin', 'compile', '-Pdev', '-Dall=false',
                          '-Dbuild.suffix=-leftout'], stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
                         text=True).stdout
    log = re.sub(r'\x1b\[[0-9;]*m', '', log)
    errors = collections.OrderedDict()
    for m in re.finditer(r'\[ERROR\] (\S+?\.java):\[\d+,\d+\] (.*)|\[ERROR\] (\S+?\.kt): \(\d+, \d+\) (.*)', log):
        path, msg = (m.group(1), m.group(2)) if m.group(1) else (m.group(3), m.group(4))
        if '/merged-sources/' in path:
            errors.setdefault(path.split('/merged-sources/')[1], msg.strip())
        else:
            errors.setdefault('stubs:' + path, msg.strip())
    if not errors and '[ERROR]' in log:
        sys.exit('build failed without file errors:\n' + log[-3000:])
    return errors


def plugin_xml(files, out):
    kinds = collections.defaultdict(list)
    texts = {rel: open(os.path.join(SRC.format(p), rel), encoding='utf-8', errors='replace').read()
             for rel, p in files.items() if rel not in out}
    # the classes that built code creates itself (a provider that runs the others, a filter inside
    # its provider) are not listed: the host would create and call them a second time
    created = collections.defaultdict(set)
    for rel, t in texts.items():
        for name in re.findall(r'\bnew\s+(\w+)\s*\(', t):
            created[name].add(rel)
    for rel, p in sorted(files.items()):
        if rel in out or not rel.endswith('.java'):
            continue
        t = texts[rel]
        if created[rel.rsplit('/', 1)[-1][:-5]] - {rel}:
            continue
        m = re.search(r'^public\s+(?!abstract)(?:final\s+)?class\s+\w+\s+(?:extends\s+(\w+))?'
                      r'(?:\s*implements\s+([\w\s,<>]+))?\s*\{', t, re.M)
        if not m:
            continue
        supers = [m.group(1) or ''] + [s.strip() for s in (m.group(2) or '').split(',')]
        for s in supers:
            host = re.search(r'^import\s+(com\.fr|com\.fanruan)\.[\w.]+\.' + re.escape(s) + r'\s*;', t, re.M) if s else None
            if host and re.search(r'(Provider|Trigger|LocaleFinder)$', s):
                kinds[re.sub(r'^Abstract', '', s)].append(rel[:-5].replace('/', '.'))
                break
    with open('plugin/src/main/resources/plugin.xml', encoding='utf-8') as f:
        xml = f.read()
    body = ''.join(f'        <{k} class="{c}"/>\n' for k in sorted(kinds) for c in kinds[k])
    xml = re.sub(r'(<extensions>\n).*?(    </extensions>)', lambda m: m.group(1) + body + m.group(2), xml, flags=re.S)
    with open('plugin/src/main/resources/plugin.xml', 'w', encoding='utf-8') as f:
        f.write(xml)


def main():
    notpicked, old = read_lists()
    out = {}
    for round_ in range(40):
        files = picked_files(notpicked)
        refs = index(files)
        close(out, refs)
        write(notpicked, files, out)
        for attempt in range(10):
            errors = compile_errors()
            stub_errors = [k for k in errors if k.startswith('stubs:')]
            if not stub_errors:
                break
            print('stand-in errors, trying again:', stub_errors[:3], flush=True)
            time.sleep(30)
        else:
            sys.exit('stand-in errors:\n' + '\n'.join(f'{k}: {errors[k]}' for k in stub_errors[:20]))
        print(f'round {round_}: {len(errors)} files with errors, {len(out)} left out', list(errors)[:5], flush=True)
        if not errors:
            break
        for rel, msg in errors.items():
            out[rel] = REASON + msg[:150]
        close(out, refs)
    plugin_xml(files, out)
    built = len(files) - len(out)
    print(f'built {built} of {len(files)} picked files; left out {len(out)} that do not compile yet')


if __name__ == '__main__':
    main()
