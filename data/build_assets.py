#!/usr/bin/env python3
"""Writes the app's data assets (src/main/assets/) from the tab-separated sources in data/.

Run from the project root:  python3 data/build_assets.py

Asset container, as Application.loadPois reads it: text tables are UTF-16BE lines (LF, no BOM),
columns split on TAB; binary tables are little-endian records. Either is gzip-compressed, then
AES/ECB/PKCS#7-encrypted with the key Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX") gives.
recommendimage.dat.mid is raw, and kr.map, style.xml and metro.html are plain files.
"""

import gzip
import html
import os
import struct
import urllib.parse
import zlib

from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

DATA = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(DATA, '..', 'src', 'main', 'assets')

# File suffix per language; Application maps userLang 1..5 to kr, cn, tw, en, jp.
LANGS = ['kr', 'cn', 'tw', 'en', 'jp']

# The literal Application passes to Crypto.hexStringToByteArray.
KEY_LITERAL = 'YOUR_AES_KEY_HEX'

# kr.map header: the bounding box is the map limit MapActivity clamps to (33-39 N, 124-132 E).
MAP_BOUNDING_BOX = (33.0, 124.0, 39.0, 132.0)  # minLat, minLon, maxLat, maxLon
MAP_DATE_MS = 1451606400000  # 2016-01-01T00:00:00Z

# Location record 0 is never used (column 5 = 0 means "no location" to several readers).
DUMMY_LOCATION = (33.0, 124.0)


def key_bytes(literal):
    """One byte per character, Character.digit(c, 16); a non-hex character gives -1 (0xFF)."""
    out = bytearray()
    for c in literal:
        try:
            out.append(int(c, 16))
        except ValueError:
            out.append(0xFF)
    return bytes(out)


def encrypt(raw):
    """gzip, then AES/ECB with PKCS#7 padding."""
    packed = gzip.compress(raw, mtime=0)
    padder = padding.PKCS7(128).padder()
    padded = padder.update(packed) + padder.finalize()
    encryptor = Cipher(algorithms.AES(key_bytes(KEY_LITERAL)), modes.ECB()).encryptor()
    return encryptor.update(padded) + encryptor.finalize()


def read_tsv(name):
    """Rows of a source table as dicts; lines starting with '#' are comments."""
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        lines = [l.rstrip('\n').rstrip('\r') for l in f if l.strip() and not l.startswith('#')]
    header = lines[0].split('\t')
    rows = []
    for l in lines[1:]:
        cells = l.split('\t')
        if len(cells) != len(header):
            raise SystemExit('%s: %d columns, expected %d: %r' % (name, len(cells), len(header), l))
        rows.append(dict(zip(header, cells)))
    return rows


def write(name, data):
    with open(os.path.join(ASSETS, name), 'wb') as f:
        f.write(data)


def write_text_table(name, rows):
    for row in rows:
        for cell in row:
            if '\t' in cell or '\n' in cell or '\r' in cell:
                raise SystemExit('%s: cell with a tab or line break: %r' % (name, cell))
    text = '\n'.join('\t'.join(row) for row in rows)
    write(name, encrypt(text.encode('utf-16-be')))


def write_records(name, fmt, records):
    write(name, encrypt(b''.join(struct.pack(fmt, *r) for r in records)))


def first_index(keys, key):
    """Index of the first record of a contiguous group, or -1 when there is none."""
    if key not in keys:
        return -1
    start = keys.index(key)
    end = start
    while end < len(keys) and keys[end] == key:
        end += 1
    if key in keys[end:]:
        raise SystemExit('records of group %r are not contiguous' % (key,))
    return start


def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    pixels = b''.join(b'\x00' + rgb * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(pixels, 9))
            + chunk(b'IEND', b''))


def main():
    os.makedirs(ASSETS, exist_ok=True)

    # ---- POIs and their locations --------------------------------------------------------------
    pois = read_tsv('poi.tsv')
    row_of = {p['id']: i for i, p in enumerate(pois)}
    categories = [p['category'] for p in pois]
    if categories != sorted(categories, key=lambda c: c != '9'):
        raise SystemExit('poi.tsv: category 9 rows must come first')

    # Location records sorted by latitude (the map and the searches binary-search on it), after
    # the dummy record 0. Each record: lat, lon, pois row, display zoom, sort value.
    order = sorted(range(len(pois)), key=lambda i: (float(pois[i]['lat']), float(pois[i]['lon'])))
    loc_records = [(DUMMY_LOCATION[0], DUMMY_LOCATION[1], 0, 0, 0)]
    loc_of = {}
    for i in order:
        loc_of[i] = len(loc_records)
        loc_records.append((float(pois[i]['lat']), float(pois[i]['lon']), i, int(pois[i]['dzoom']), 0))

    texts = {}
    for t in read_tsv('poi_text.tsv'):
        texts[(t['id'], t['lang'])] = t
    for lang in LANGS:
        rows = []
        for i, p in enumerate(pois):
            t = texts[(p['id'], lang)]
            for part in (t['name'], t['other'], t['sub']):
                if '|' in part:
                    raise SystemExit('poi_text.tsv: "|" in %r' % part)
            title = '|'.join([t['name'], t['name'], t['other'], t['sub'], ''])
            rows.append([p['id'], title, t['desc'], p['category'], p['branch'],
                         str(loc_of[i]), p['priority'], p['key']])
        write_text_table('poi.%s.nz.mid' % lang, rows)
        write_records('loc.%s.nz.mid' % lang, '<ffihh', loc_records)

    # ---- metro exits ---------------------------------------------------------------------------
    exits = sorted(read_tsv('exit.tsv'), key=lambda e: float(e['lat']))
    write_records('exit.nz.mid', '<ffii',
                  [(float(e['lat']), float(e['lon']), int(e['type']), 0) for e in exits])

    # ---- metro lines, vertices, edges ----------------------------------------------------------
    lines = read_tsv('metroline.tsv')
    for lang in LANGS:
        write_text_table('metroline.%s.nz.mid' % lang, [[l['label'], l['color'], l[lang]] for l in lines])

    vertices = read_tsv('metrovertex.tsv')
    vertex_records = []
    for v in vertices:
        station = -1 if v['station'] == '-1' else row_of[v['station']]
        vertex_records.append((station, int(v['flag']), int(v['line'])))
    write_records('metrovertex.nz.mid', '<hBB', vertex_records)

    edges = [(int(e['from']), int(e['to']), int(e['minutes'])) for e in read_tsv('metroedge.tsv')]
    if [e[0] for e in edges] != sorted(e[0] for e in edges):
        raise SystemExit('metroedge.tsv: rows must be sorted by from vertex')
    write_records('metroedge.nz.mid', '<HHi', edges)

    # ---- buses ---------------------------------------------------------------------------------
    sl = [(int(r['station']), int(r['line']), int(r['direction']), 0) for r in read_tsv('bussl.tsv')]
    ls = [(int(r['station']), int(r['line']), int(r['seq']), int(r['type'])) for r in read_tsv('busls.tsv')]
    tm = [(int(r['station']), int(r['line']), int(r['section']), int(r['time']), int(r['mark']))
          for r in read_tsv('bussttm.tsv')]
    dr = [(int(r['line']), int(r['from']), int(r['to']), int(r['minutes'])) for r in read_tsv('busstdr.tsv')]

    stations = read_tsv('busstation.tsv')
    station_records = []
    for i, s in enumerate(stations):
        if int(s['index']) != i:
            raise SystemExit('busstation.tsv: index %s out of order' % s['index'])
        sl_start = first_index([r[0] for r in sl], i)
        station_records.append((int(s['station_id']), row_of[s['poi']], int(s['type']), sl_start,
                                first_index([r[0] for r in tm], i), int(s['ars'])))

    bus_lines = read_tsv('busline.tsv')
    line_records = []
    for i, b in enumerate(bus_lines):
        if int(b['index']) != i:
            raise SystemExit('busline.tsv: index %s out of order' % b['index'])
        line_records.append((int(b['route_id']), int(b['number']), int(b['suffix']), 0,
                             first_index([r[1] for r in ls], i), int(b['start']), int(b['end']),
                             int(b['first']), int(b['last']), int(b['interval']), int(b['round_trip']),
                             int(b['category_a']), int(b['category_b'])))
    first_index([r[0] for r in dr], 0)  # checks the line groups of busstdr are contiguous
    for lang in LANGS:
        write_records('busst.%s.nz.mid' % lang, '<iihhii', station_records)
        write_records('busln.%s.nz.mid' % lang, '<ihbbhhhhhBBhh', line_records)
    write_records('bussl.nz.mid', '<hhhh', sl)
    write_records('busls.nz.mid', '<hhhh', ls)
    write_records('bussttm.nz.mid', '<Hbbhh', tm)
    write_records('busstdr.nz.mid', '<hhhh', dr)

    # ---- recommendations and their images ------------------------------------------------------
    recommends = read_tsv('recommend.tsv')
    images = read_tsv('recommendimage.tsv')
    if [r['poi'] for r in recommends] != [m['poi'] for m in images]:
        raise SystemExit('recommendimage.tsv must list the recommend.tsv rows in the same order')
    blob = b''
    index_rows = []
    for m in images:
        image = png(int(m['width']), int(m['height']), bytes.fromhex(m['color']))
        index_rows.append([str(len(blob)), str(len(image))])
        blob += image
    write('recommendimage.dat.mid', blob)
    write_text_table('recommendimageindex.nz.mid', index_rows)
    for lang in LANGS:
        write_text_table('recommend.%s.nz.mid' % lang,
                         [[r['poi'], r['rank'], r['category'], r['extra3'], r['extra4']] for r in recommends])

    # ---- areas and categories ------------------------------------------------------------------
    areas = read_tsv('area.tsv')
    cats = read_tsv('category.tsv')
    for lang in LANGS:
        write_text_table('area.%s.nz.mid' % lang, [[a['id'], a[lang]] for a in areas])
        write_text_table('category.%s.nz.mid' % lang, [[c['id'], c[lang]] for c in cats])

    # ---- kr.map: the mapsforge file header -----------------------------------------------------
    # Magic, header size (the bytes after this field), file version 3, file size, date, then the
    # bounding box in microdegrees; all big-endian.
    box = struct.pack('>iiii', *(int(round(d * 1000000)) for d in MAP_BOUNDING_BOX))
    header_size = 4 + 8 + 8 + len(box)
    file_size = 20 + 4 + header_size
    write('kr.map', b'mapsforge binary OSM' + struct.pack('>iiqq', header_size, 3, file_size, MAP_DATE_MS) + box)

    # ---- style.xml: the render theme -----------------------------------------------------------
    write('style.xml', b'<?xml version="1.0" encoding="UTF-8"?>\n'
                       b'<rendertheme xmlns="http://mapsforge.org/renderTheme" version="4" '
                       b'map-background="#f8f8f8"/>\n')

    # ---- metro.html: the metro map page --------------------------------------------------------
    # A tap calls Nuua.call(record), record = URL-encoded (UTF-8)
    # "poiId;lineName;stationName;stationNumber;lineColor;vertex;koreanName".
    kr_name = {p['id']: texts[(p['id'], 'kr')]['name'] for p in pois}
    en_name = {p['id']: texts[(p['id'], 'en')]['name'] for p in pois}
    body = []
    for li, l in enumerate(lines):
        body.append('<h2 style="background:#%s">%s</h2>' % (l['color'], html.escape(l['en'])))
        for vi, v in enumerate(vertices):
            if v['station'] == '-1' or int(v['line']) != li:
                continue
            record = ';'.join([v['station'], l['en'], en_name[v['station']], v['number'], l['color'],
                               str(vi), kr_name[v['station']]])
            body.append('<button onclick="tap(\'%s\')"><b>%s</b> %s <small>%s</small></button>'
                        % (urllib.parse.quote(record, safe=''), html.escape(v['number']),
                           html.escape(en_name[v['station']]), html.escape(kr_name[v['station']])))
    page = '''<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Seoul Metro</title>
<style>
body { font-family: sans-serif; margin: 12px; }
h2 { color: #fff; padding: 6px 10px; margin: 16px 0 6px; }
button { display: block; width: 100%%; margin: 4px 0; padding: 10px; text-align: left;
         background: #fff; border: 1px solid #ccc; border-radius: 4px; font-size: 16px; }
</style>
<script>
// The app registers its bridge as "Nuua"; each tap hands it one station record.
function tap(record) {
  if (window.Nuua) Nuua.call(record);
}
</script>
</head>
<body>
%s
</body>
</html>
''' % '\n'.join(body)
    write('metro.html', page.encode('utf-8'))


if __name__ == '__main__':
    main()
