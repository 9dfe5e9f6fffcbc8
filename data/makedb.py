# Makes src/main/assets/databases/<key>.db from each data/*.txt (the update server's pb:Book / pb:Page
# lines; a leading <pb:App .../> gives the app key, its AppInfo row and user_version). Run: python3 data/makedb.py
import gzip, html, re, sqlite3
from pathlib import Path

HERE = Path(__file__).resolve().parent
OUT = HERE.parent / 'src/main/assets/databases'
SCHEMA = '''
create table bookinfo (AppKey text, ID integer, BookKey text, Next text, Title text, Media integer, Date text, Unreads text, primary key (AppKey, ID));
create table bookContent (ID integer, BookID integer, Title blob, ParID integer, PageNo text, Next text, Text blob, Media integer, Size real, Date text, primary key (BookID, ID));
create table DownContent (ID integer, BookID integer, Title blob, ParID integer, PageNo text, Next text, Text blob, Media integer, Size real, Date text, primary key (BookID, ID));
create table AppInfo (ID integer, AppKey text primary key, Title text, VerCode integer, VerName text, Size text, ApkName text, PackagePath text, MainPath text, AboutHtm text, Date text, Unreads text);
'''


def attrs(line):
    return {k: html.unescape(v) for k, v in re.findall(r'(\w+)="([^"]*)"', line)}


def gz(s):  # MyDBHelper.GetBlob reads gzip of windows-1256 text
    return gzip.compress(s.encode('cp1256'), mtime=0)


def make(src):
    app, books, pages = None, [], []
    for line in src.read_text(encoding='utf-8').splitlines():
        if not line.strip() or line.startswith('#'):
            continue
        if line.startswith('<pb:Page '):
            pages.append((attrs(line), []))
        elif pages:
            pages[-1][1].append(line)  # a page's text lines are joined as MyDBHelper.UpdateBooksPages does
        elif line.startswith('<pb:Book '):
            books.append(attrs(line))
        elif line.startswith('<pb:App '):
            app = attrs(line)
    key = app['key'].lower()
    # Unread counts (text,audio,video,app) per folder and per book: pages whose unread bit of a kind is set
    rows = {(int(p['BookID']), int(p['ID'])): p for p, _ in pages}
    counts = {}
    for (b, _), p in rows.items():
        if p['PageNo'] == '-1':
            continue
        m, par = int(p['Media']), int(p['ParID'])
        owners = [(b, None)]
        while par != -1:
            owners.append((b, par))
            par = int(rows[(b, par)]['ParID'])
        for o in owners:
            c = counts.setdefault(o, [0, 0, 0, 0])
            for k in range(4):
                c[k] += (m >> (2 * k + 1)) & 1
    unreads = lambda o: ','.join(map(str, counts.get(o, [0, 0, 0, 0])))
    db_path = OUT / (key + '.db')
    db_path.unlink(missing_ok=True)
    db = sqlite3.connect(db_path)
    db.execute('pragma page_size=512')
    db.executescript(SCHEMA)
    db.execute('insert into AppInfo values (1,?,?,?,?,?,?,?,?,null,?,null)', (key, app['title'], int(app['versioncode']),
               app['versionname'], app['size'], app['apkname'], app['packagepath'], app.get('mainpath'), app['Date']))
    for b in books:
        db.execute('insert into bookinfo values (?,?,?,?,?,?,?,?)', (key, int(b['ID']), b['BookKey'], b['Next'], b['Title'],
                   int(b['Media']), b['Date'], unreads((int(b['ID']), None))))
    for p, text in pages:
        b, i = int(p['BookID']), int(p['ID'])
        # a folder's Text holds its unread counts as plain text (MyDBHelper.UpdateUnread)
        body = unreads((b, i)) if p['PageNo'] == '-1' else (gz(''.join(text)) if text else None)
        db.execute('insert into bookContent values (?,?,?,?,?,?,?,?,?,?)', (i, b, gz(p['Title']), int(p['ParID']), p['PageNo'],
                   p['Next'], body, int(p['Media']), float(p['Size']), p['Date']))
    db.execute('pragma user_version=%d' % int(app['dbversion']))
    db.commit()
    db.close()
    print(db_path)


OUT.mkdir(parents=True, exist_ok=True)
for f in sorted(HERE.glob('*.txt')):
    make(f)
