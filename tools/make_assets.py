#!/usr/bin/env python3
"""Writes the game's data files and placeholder art to src/main/resources/asset/.

Everything here is a plain placeholder made from what the code reads: the archive chunks
(tables, maps, spawn records, collision classes, sprite metrics, font, sounds), the texts and
flat-colour images. Run it from the project root: python3 tools/make_assets.py
"""
import math
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'asset')


def asset_table():
    """Reads the chunk names and sizes from AssetTable.java, the archive's only index."""
    src = open(os.path.join(ROOT, 'src', 'main', 'java', 'AssetTable.java')).read()
    names = re.findall(r'"([^"]+)"', src[src.index('String[] fileNames'):src.index('int[] fileSizes')])
    sizes = src[src.index('int[] fileSizes = {') + 19:].split('}')[0]
    sizes = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', sizes)]
    return list(zip(names, sizes))


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


# ---------------------------------------------------------------- images

def png(width, height, colors, cell_w=None, cell_h=None, pad_to=None):
    """A flat-colour PNG; with cells, cell n (row by row) takes colors[n % len(colors)]."""
    cell_w = cell_w or width
    cell_h = cell_h or height
    per_row = width // cell_w
    raw = b''
    for y in range(height):
        row = b'\0'
        for x in range(width):
            row += bytes(colors[((y // cell_h) * per_row + x // cell_w) % len(colors)])
        raw += row

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
    body = chunk(b'IDAT', zlib.compress(raw, 9))
    end = chunk(b'IEND', b'')
    if pad_to is not None:
        # An ancillary text chunk fills the file to the size the archive table gives it.
        body += chunk(b'tEXt', b'Comment\0' + b' ' * (pad_to - len(head + body + end) - 12 - 8))
    return head + body + end


def strip_colors(count, seed):
    return [((seed * 37 + i * 53) % 200 + 40, (seed * 91 + i * 29) % 200 + 40, (seed * 17 + i * 71) % 200 + 40)
            for i in range(count)]


def images():
    return {
        's0.png': png(128, 320, [(20, 40, 20), (40, 60, 90)], 128, 160),  # intro frame, then splash
        'p.png': png(4, 20, [(150, 150, 150)]),
        'x0.png': png(21 * 12, 12, strip_colors(21, 1), 12, 12),
        'x1.png': png(21 * 12, 12, strip_colors(21, 2), 12, 12),
        'x2.png': png(21 * 12, 12, strip_colors(21, 3), 12, 12),
        'y0.png': png(31 * 12, 12, strip_colors(31, 4), 12, 12),
        'y1.png': png(30 * 12, 12, strip_colors(30, 5), 12, 12),
        'y2.png': png(34 * 12, 12, strip_colors(34, 6), 12, 12),
        'a0.png': png(64, 128, [(60, 160, 60)]),   # squad, 8x16 frames
        'a1.png': png(64, 128, [(180, 60, 60)]),   # enemies
        'g.png': png(128, 16, [(110, 110, 90)]),   # turret, 16x16 frames
        'v.png': png(160, 20, [(90, 110, 60)]),    # vehicle, 20x20 frames
        'e.png': png(143, 33, [(240, 160, 40)]),   # explosion strip
        'm.png': png(73, 12, strip_colors(7, 7)),  # structure pieces, crates, HUD icons
        'w.png': png(48, 16, [(200, 200, 200), (120, 120, 200)], 24, 16),
        'c.png': png(48, 16, [(255, 255, 255), (255, 80, 80), (80, 255, 80)], 16, 16),
        's.png': png(27, 9, [(255, 255, 160), (200, 200, 120), (150, 150, 100)], 9, 9),
    }


# ---------------------------------------------------------------- tables

def atan_table():
    return shorts([int(round(math.degrees(math.atan(i / 256.0)) * 256)) for i in range(257)])


def sine_table():
    return shorts([int(round(math.sin(math.radians(d)) * 256)) for d in range(360)])


def sprite_met(count, frame_w, frame_h, origin_x, origin_y, per_row):
    values = [count, 0, 0, origin_x, origin_y]
    for f in range(count):
        values += [(f % per_row) * frame_w, (f // per_row) * frame_h, frame_w, frame_h]
    return shorts(values)


# Collision class per tile value: 0 open, 1 blocks units, 2 blocks units and shots, 3 water.
BORDER, TURRET, HUT, POST, MARKER, GRASS, TREE, WALL, WATER, BODY = 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
BUILDING = 13
ROCK, POND = 23, 24  # from the y strips
X_COL = [2, 0, 0, 2, 0, 0, 1, 2, 3, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0]


def y_col(count):
    return bytes([0, 2, 3] + [0] * (count - 3))


def font():
    # glyph width, line height, glyph count, then x, y, width per glyph for ' ' to '_'
    width, height = 5, 8
    data = bytes([width, height, 64])
    for i in range(64):
        data += bytes([(i % 16) * 6, (i // 16) * height, 3 if i == 0 else width])
    return data + png(96, 32, [(255, 255, 255)], pad_to=1307 - len(data))


def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def midi(size, base):
    """A one-track Standard MIDI file of exactly size bytes: a few notes, padded with a text event."""
    events = b'\x00\xc0\x00'
    for step in (0, 4, 7, 12):
        events += b'\x00\x90' + bytes([base + step, 100]) + vlq(96) + b'\x80' + bytes([base + step, 0])
    end = b'\x00\xff\x2f\x00'
    fixed = 14 + 8 + len(events) + len(end) + 3
    text = size - fixed
    for _ in range(3):
        text = size - fixed - len(vlq(text))
    events += b'\x00\xff\x01' + vlq(text) + b' ' * text
    track = events + end
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(data) == size, (size, len(data))
    return data


def amr(size):
    return b'#!AMR\n' + b'\0' * (size - 6)


# ---------------------------------------------------------------- missions

# Spawn record kinds
SQUAD, SOLDIER, ROCKETEER, GUNNER, VEHICLE, GRENADES, ROCKETS = 1, 5, 6, 7, 15, 30, 31

# What each mission holds; a record count left over is filled with kind 0, which the game skips.
MISSIONS = {
    '0.0': dict(squad=3, soldiers=1),
    '1.0': dict(squad=4, soldiers=3, rockets=2, marker=True, crates=(1, 1)),
    '1.1': dict(squad=4, vehicle=True, soldiers=3, rockets=1, crates=(1, 1), buildings=1, huts=1),
    '2.0': dict(squad=4, turret=True, gunner=True, posts=1, crates=(2, 0), soldiers=3, rockets=1),
    '3.0': dict(squad=5, soldiers=5, rockets=2, crates=(1, 1), buildings=1),
    '3.1': dict(squad=3, soldiers=3, rockets=1, huts=1),
    '3.2': dict(squad=5, turret=True, posts=1, soldiers=5, rockets=2, huts=1),
    '4.0': dict(squad=5, vehicle=True, soldiers=6, rockets=2, marker=True),
    '4.1': dict(squad=5, turret=True, gunner=True, crates=(1, 1), soldiers=6, rockets=3, buildings=1),
    '5.0': dict(squad=5, soldiers=6, rockets=3, crates=(1, 1), buildings=1, huts=1),
    '6.0': dict(squad=5, vehicle=True, turret=True, posts=1, soldiers=7, rockets=3),
    '6.1': dict(squad=5, soldiers=8, rockets=4, crates=(2, 1), buildings=2),
    '7.0': dict(squad=5, soldiers=7, rockets=3, huts=1, marker=True),
    '7.1': dict(squad=5, turret=True, gunner=True, crates=(2, 0), soldiers=6, rockets=3),
    '7.2': dict(squad=5, vehicle=True, soldiers=8, rockets=4, crates=(1, 2), buildings=1),
    '8.0': dict(squad=5, soldiers=7, rockets=3, crates=(1, 1), buildings=1, huts=1),
    '8.1': dict(squad=5, turret=True, posts=1, soldiers=5, rockets=2),
    '8.2': dict(squad=5, vehicle=True, soldiers=8, rockets=4, crates=(2, 1), buildings=2),
    '9.0': dict(squad=5, soldiers=6, rockets=3, crates=(1, 1), buildings=1, huts=1),
    '9.1': dict(squad=5, turret=True, gunner=True, posts=1, crates=(2, 1), soldiers=8, rockets=4),
}


def dimensions(tiles):
    """Columns and rows whose product is the map's tile count, at least a screen, near 3:4."""
    pairs = [(c, tiles // c) for c in range(11, 128) if tiles % c == 0 and 14 <= tiles // c <= 127]
    return min(pairs, key=lambda p: abs(p[0] * 4 - p[1] * 3))


def mission(name, map_size, spd_size):
    spec = MISSIONS[name]
    cols, rows = dimensions(map_size - 2)
    grid = [[BORDER if c in (0, cols - 1) or r in (0, rows - 1) else GRASS for c in range(cols)] for r in range(rows)]
    used = [[c in (0, cols - 1) or r in (0, rows - 1) for c in range(cols)] for r in range(rows)]
    records = []

    def free(c, r, w=1, h=1):
        return all(0 < x < cols - 1 and 0 < y < rows - 1 and not used[y][x]
                   for x in range(c - 1, c + w + 1) for y in range(r - 1, r + h + 1))

    def take(c, r, w=1, h=1):
        for y in range(r, r + h):
            for x in range(c, c + w):
                used[y][x] = True

    def spot(c, r, w=1, h=1):
        """The first free place scanning from (c, r) along the row, then the rows below."""
        for y in list(range(r, rows)) + list(range(1, r)):
            for x in list(range(c, cols)) + list(range(1, c)):
                if free(x, y, w, h):
                    take(x, y, w, h)
                    return x, y
        raise ValueError('no room in ' + name)

    # The squad stands in a row near the bottom, the leader first.
    start_c = cols // 2 - spec['squad'] // 2
    for i in range(spec['squad']):
        records.append((start_c + i, rows - 3, SQUAD))
        take(start_c + i, rows - 3)
    if spec.get('vehicle'):
        records.append(spot(cols // 2 + 3, rows - 6) + (VEHICLE,))
    grenades, rockets = spec.get('crates', (0, 0))
    for kind, count in ((GRENADES, grenades), (ROCKETS, rockets)):
        for _ in range(count):
            records.append(spot(cols // 2 - 4, rows - 6) + (kind,))
    # Structures: the enemy sits on the top-left tile, the rest of a 3x3 block is body.
    # A post stands within the turret's reach.
    for tile, count, at in ((BUILDING, spec.get('buildings', 0), (2, rows // 3)),
                            (POST, spec.get('posts', 0), (cols // 2 - 7, rows // 2 - 5))):
        for _ in range(count):
            c, r = spot(at[0], at[1], 3, 4)
            for y in range(r, r + 3):
                for x in range(c, c + 3):
                    grid[y][x] = BODY
            grid[r][c] = tile
    for _ in range(spec.get('huts', 0)):
        c, r = spot(cols - 4, 3)
        grid[r][c] = HUT
    if spec.get('turret'):
        c, r = spot(cols // 2, rows // 2)
        grid[r][c] = TURRET
        if spec.get('gunner'):
            records.append((c, r, GUNNER))
    # Enemy soldiers keep to the upper half, out of reach of the squad's start.
    for i in range(spec.get('soldiers', 0)):
        records.append(spot(2 + (i * 5) % (cols - 4), 2 + (i * 3) % (rows // 2)) + (SOLDIER,))
    for i in range(spec.get('rockets', 0)):
        c, r = spot(cols - 3 - (i * 4) % (cols - 4), 3 + (i * 2) % (rows // 2))
        if i == 0 and spec.get('marker'):
            grid[r][c] = MARKER
        records.append((c, r, ROCKETEER))
    # Scenery: a wall with a gap, trees and a pond, where there is room.
    r = rows // 2 + 2
    for x in range(2, cols - 2):
        if x != cols // 2 and x != cols // 2 - 1 and not (used[r - 1][x] or used[r][x] or used[r + 1][x]):
            grid[r][x] = WALL if x % 5 else ROCK
            take(x, r)
    for x, y in ((cols - 4, rows - 5), (cols - 3, rows - 5), (cols - 4, rows - 4), (2, 3)):
        if free(x, y):
            grid[y][x] = TREE
            take(x, y)
    c, r = spot(2, rows - 6, 2, 2)
    for y in range(r, r + 2):
        for x in range(c, c + 2):
            grid[y][x] = WATER if (x + y) % 2 else POND
    count = (spd_size - 2) // 3
    assert len(records) <= count, name
    records += [(0, 0, 0)] * (count - len(records))
    map_data = bytes([cols, rows]) + bytes(v for row in grid for v in row)
    spd = bytes(v for rec in records for v in rec) + bytes([1, 1])
    return map_data, spd


# ---------------------------------------------------------------- texts

BRIEFINGS = [
    'CROSS THE FIELD AND CLEAR THE ENEMY PATROL.',
    'CLEAR THE VALLEY. PICK UP THE CRATES FOR GRENADES AND ROCKETS.',
    'TAKE THE JEEP, BLOW UP THE HOUSE AND CLEAR THE CAMP.',
    'SILENCE THE GUN WITH GRENADES, THEN USE IT ON THE BUNKER.',
    'THE ENEMY HOLDS A HOUSE. BRING IT DOWN.',
    'A SMALL PATROL GUARDS THE HUT. CLEAR IT.',
    'MAN THE GUN AND SHELL THE BUNKER.',
    'DRIVE THROUGH THE ENEMY LINE.',
    'TAKE THE GUN AND THE HOUSE.',
    'CLEAR THE VILLAGE.',
    'USE THE GUN ON THE BUNKER, THEN CLEAR THE AREA.',
    'TWO HOUSES STAND IN THE WAY. BRING THEM DOWN.',
    'CLEAR THE RIVER BANK.',
    'SILENCE THE GUN AND CLEAR THE HILL.',
    'DRIVE IN AND BLOW UP THE DEPOT.',
    'CLEAR THE FOREST CAMP.',
    'SHELL THE BUNKER FROM THE GUN.',
    'BRING DOWN BOTH HOUSES.',
    'CLEAR THE LAST VILLAGE.',
    'THE LAST STAND. TAKE THE GUN AND CLEAR THE BASE.',
]

CREDITS = [
    'A SQUAD GAME', 'MADE BY', 'THE DEVELOPERS', 'PROGRAMMING', 'THE DEVELOPERS',
    'GRAPHICS', 'PLACEHOLDERS', 'SOUND', 'PLACEHOLDERS', 'MISSIONS', 'THE DEVELOPERS',
    'TESTING', 'THE DEVELOPERS', 'TEXTS', 'THE DEVELOPERS', 'RUNS ON', 'ANY MIDP 2.0', 'PHONE',
    'WITH SOUND', 'THANKS FOR PLAYING', 'NO REAL', 'SOLDIERS WERE', 'HARMED',
    'THE END', 'PRESS BACK',
]

TEXTS = [
    'OFF', 'ON', 'MAIN MENU', 'NEW GAME', 'SOUND', 'CREDITS', 'EXIT', 'BEST SCORE', 'SOUND',
    'SELECT', 'BACK', '', 'YES', 'NO', '', 'STAGE %', 'MISSION', 'MISSION % OF %', 'CONTINUE',
    'START OVER?', 'SAFE SQUAD', 'FULL AMMO', 'END GAME', 'ABORT MISSION', 'PAUSED', 'OK',
    'LOADING', 'KILLS', 'LOSSES', 'TROOPS %', 'PRESS FIRE TO START', 'MISSION WON', 'STAGE WON',
    'SQUAD LOST. TRY AGAIN.', 'GAME OVER', 'ALL STAGES WON!', 'THE WAR GOES ON.', 'A NEW',
    'BEST SCORE!', 'BEST REACHED', 'SCORE', 'VERSION', 'NEXT',
] + BRIEFINGS + ['OUT OF EXPLOSIVES. TRY AGAIN.', 'MORE'] + CREDITS + [
    'UP WALKS, DOWN STOPS, LEFT AND RIGHT TURN. FIRE SHOOTS, SO DO %. % THROWS A GRENADE, '
    '0 FIRES A ROCKET. LEFT SOFT KEY SPLITS THE SQUAD. FIRE ON THE JEEP OR A GUN TO USE IT.',
    '',
]


def texts():
    assert len(TEXTS) == 92 and TEXTS[90].count('%') == 2
    out = b''
    for t in TEXTS:
        data = t.encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    return out


# ---------------------------------------------------------------- output

def archive():
    notes = {'sntit': 60, 'snvic': 67, 'sndef': 48, 'snsht': 72, 'snbst': 55, 'sndie': 40, 'sngun': 64, 'snbzk': 52, 'snexp': 36}
    out = b''
    table = asset_table()
    maps = {name[:-4]: size for name, size in table if name.endswith('.map')}
    spds = {name[:-4]: size for name, size in table if name.endswith('.spd')}
    for name, size in table:
        stem, ext = name[:-4], name[-4:]
        if name == 'atan.dat':
            data = atan_table()
        elif name == 'sine.dat':
            data = sine_table()
        elif ext == '.map':
            data = mission(stem, size, spds[stem])[0]
        elif ext == '.spd':
            data = mission(stem, maps[stem], size)[1]
        elif name == 'a.met':
            data = sprite_met(64, 8, 16, 4, 7, 8)
        elif name == 'g.met':
            data = sprite_met(8, 16, 16, 8, 8, 8)
        elif name == 'v.met':
            data = sprite_met(8, 20, 20, 10, 10, 8)
        elif name == 'f1.dat':
            data = font()
        elif name == 'x.col':
            data = bytes(X_COL)
        elif ext == '.col':
            data = y_col(size)
        elif ext == '.mid':
            data = midi(size, notes[stem])
        else:
            data = amr(size)
        assert len(data) == size, (name, len(data), size)
        out += data
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    files = dict(images())
    files['archive.dat'] = archive()
    files['txt'] = texts()
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
