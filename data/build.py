#!/usr/bin/env python3
"""Builds the game's data resources from the readable sources in data/.

Run from the repository root:  python3 data/build.py
Writes src/main/resources/{i,s,k0,d,t,g}.  Standard library only; deterministic.

  i   5011 bytes: byteTable[831] bytes, shortTable[1466] shorts, intTable[312] ints
      (big-endian; read by GameScreen.run).  Font metrics, key groups, menus,
      sound table and the chunk descriptors of "d".
  s   the MIDI files of sounds.txt, back to back (read by GameScreen.run)
  k0  4267 shorts: the keyframed sprite of the rescuers (drawSprite, 8 arguments)
  d   chunks: 0 animation table (201 ints), 1 level defaults (3 bytes x 45),
      2..46 the 45 level scripts (levels.txt)
  t   u16 count (203), then 203 strings as DataOutputStream.writeUTF
  g   the frames in image groups: group r (loadImage(r)) is intTable[115 + r] bytes at
      intTable[3 + r], each frame u16 frame id, u16 length, PNG bytes (frames.txt, font.txt).
      Group 0 (loading screen): tile 66 and the frames from 636 on (glyphs); group 7 (in a
      level): 357..635; group 1 (menus): all other frames.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

N_META, N_CW, N_INT = 831, 1466, 312
N_LABELS, N_FRAMES = 203, 1236
GLYPH_BASE = 700            # frame id of glyph row 0 (row 0 = space, not drawn)
LINE_HEIGHT = 11            # glyph image 10 px (8 rows + outline) + 1 px gap
SOUND_START, SOUND_END = 8, 54
EMPTY_SLOT = 15
EDGE = b'\x90\x90\x90\xff'         # the grey outline of the placeholder frames (RGBA)
POINTER_FRAMES = range(582, 587)    # the build cursor icons, drawn mirrored when saveData[10] == 2
BACKGROUND_TILE = 66                # tiled over the whole screen: opaque, so that it paints over the frame before
SKY = b'\x1a\xae\xfe\xff'          # its fill, the top colour of the game's sky gradient (RGBA)


def lines(name):
    """Source lines without blank lines and comments ("# ..." or "#"; map and glyph
    rows contain no spaces, so "#####" is data); keeps leading whitespace."""
    with open(os.path.join(HERE, name)) as f:
        for raw in f:
            raw = raw.rstrip('\n')
            if raw.strip() and not is_comment(raw):
                yield raw


def is_comment(raw):
    s = raw.strip()
    return s == '#' or s.startswith('# ')


# ----------------------------------------------------------------------------- font
def read_font():
    glyphs = []                     # [(char, [row strings])]
    with open(os.path.join(HERE, 'font.txt')) as f:
        for raw in f:
            raw = raw.rstrip('\n')
            if raw.startswith('= '):
                ch = raw[2:]
                glyphs.append((' ' if ch == 'space' else ch, []))
            elif raw.strip() and not is_comment(raw) and glyphs:
                glyphs[-1][1].append(raw)
    for ch, rows in glyphs:
        assert len(ch) == 1 and len(rows) <= 8 and all(len(r) == 5 for r in rows), ch
        rows.extend(['.....'] * (8 - len(rows)))
    assert glyphs[0][0] == ' '
    return glyphs


def glyph_image(rows):
    """Crop to the inked columns, add a 1-px dark outline: (w, h, rgba rows)."""
    cols = [x for x in range(5) if any(r[x] == '#' for r in rows)]
    x0, x1 = cols[0], cols[-1]
    w, h = x1 - x0 + 3, len(rows) + 2
    ink = lambda x, y: 0 <= y - 1 < len(rows) and x0 <= x - 1 + x0 <= x1 and rows[y - 1][x - 1 + x0] == '#'
    out = []
    for y in range(h):
        line = bytearray()
        for x in range(w):
            if ink(x, y):
                line += b'\xff\xff\xff\xff'
            elif any(ink(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                line += b'\x20\x20\x20\xff'
            else:
                line += b'\x00\x00\x00\x00'
        out.append(bytes(line))
    return w, h, out, x1 - x0 + 2     # advance = ink width + 1


# ----------------------------------------------------------------------------- PNG
def png(w, h, rows):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    raw = b''.join(b'\x00' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def box(w, h, clear=b'\x00\x00\x00\x00'):
    edge = EDGE
    rows = []
    for y in range(h):
        if y in (0, h - 1):
            rows.append(edge * w)
        else:
            rows.append(edge + clear * (w - 2) + edge if w > 1 else edge)
    return rows


def pointer(w, h):
    """A box with a diagonal from its top-left corner to its centre: a pointer that shows its mirror image."""
    rows = [bytearray(r) for r in box(w, h)]
    for d in range(min(w, h) // 2):
        rows[d][4 * d:4 * d + 4] = EDGE
    return [bytes(r) for r in rows]


def build_images(glyphs):
    sizes = {}
    default = (8, 8)
    for ln in lines('frames.txt'):
        f = ln.split()
        w, h = (int(v) for v in f[1].split('x'))
        if f[0] == 'default':
            default = (w, h)
            continue
        a, _, b = f[0].partition('-')
        for i in range(int(a), int(b or a) + 1):
            sizes[i] = (w, h)
    frames = [None] * N_FRAMES
    for i in range(N_FRAMES):
        w, h = sizes.get(i, default)
        frames[i] = png(w, h, pointer(w, h) if i in POINTER_FRAMES else box(w, h, SKY) if i == BACKGROUND_TILE else box(w, h))
    metrics = []
    for row, (ch, rows) in enumerate(glyphs):
        if ch == ' ':
            metrics.append((4, 0))          # advance 4, no glyph frame
            continue
        w, h, img, adv = glyph_image(rows)
        frames[GLYPH_BASE + row] = png(w, h, img)
        metrics.append((adv, GLYPH_BASE + row + 1))
    return frames, metrics


def image_group(i):
    if i == 66 or i >= 636:
        return 0
    return 7 if 357 <= i <= 635 else 1


# ----------------------------------------------------------------------------- strings
def read_strings(titles, hints):
    text = {}
    last = None
    for ln in lines('strings.txt'):
        if ln[0] in ' \t':
            cont = ln.strip()
            text[last] += cont if text[last].endswith('\\n') else ' ' + cont
        else:
            num, _, rest = ln.partition(' ')
            last = int(num)
            assert last not in text, last
            text[last] = rest.strip()
    assert not any(104 <= k < 194 for k in text), 'level labels come from levels.txt'
    for L in range(45):
        text[104 + 2 * L] = titles[L]
        text[105 + 2 * L] = hints[L]
    labels = [text.get(i, '').replace('\\n', '\n') for i in range(N_LABELS)]
    assert len(text) and max(text) < N_LABELS
    out = bytearray(struct.pack('>H', N_LABELS))
    for s in labels:
        b = s.encode('ascii')       # plain ASCII = modified UTF-8
        assert 0 not in b
        out += struct.pack('>H', len(b)) + b
    return bytes(out), labels


# ----------------------------------------------------------------------------- menus
def read_menus():
    items, screens = {}, {}
    for ln in lines('menus.txt'):
        f = ln.split()
        if f[0] == 'item':
            items[int(f[1])] = [int(v) for v in f[2:6]]
        elif f[0] == 'screen':
            nums = []
            for v in f[3:]:
                try:
                    nums.append(int(v))
                except ValueError:
                    break
            screens[int(f[1])] = (int(f[2]), nums)
    assert sorted(items) == list(range(25)) and sorted(screens) == list(range(15))
    assert items[7][:2] == [2, 1]
    return items, screens


def menu_shorts(cw, items, screens):
    data, offsets, seen = [], [], {}
    for sid in range(15):
        mode, nums = screens[sid]
        assert len(nums) <= 10
        block = tuple([mode, 0, len(nums)] + nums)   # mode 1: [1, 0, 1 (= label text), label]
        if block not in seen:                        # equal screens share one block
            seen[block] = len(data)
            data += block
        offsets.append(seen[block])
    assert len(data) <= 69, len(data)
    main = screens[0][1]
    assert 3 in main and main[-1] == -1       # item 13 goes in after item 3, last slot drops off
    cw[1022:1022 + len(data)] = data
    cw[1091:1106] = offsets
    for i in range(25):
        cw[1106 + 4 * i:1110 + 4 * i] = items[i]


# ----------------------------------------------------------------------------- sounds
NOTE = {'c': 0, 'd': 2, 'e': 4, 'f': 5, 'g': 7, 'a': 9, 'b': 11}


def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def midi(tempo, voices):
    eighth = 48                                  # 96 ticks per quarter note
    events = []                                  # (tick, order, bytes)
    for ch, prog, notes in voices:
        events.append((0, 0, bytes([0xC0 | ch, prog])))
        t = 0
        for tok in notes:
            name, _, dur = tok.partition(':')
            length = int(dur or 1) * eighth
            if name != 'r':
                for n in name.split('+'):
                    key = 12 * (int(n[-1]) + 1) + NOTE[n[0]] + (1 if '#' in n else 0)
                    events.append((t, 2, bytes([0x90 | ch, key, 100])))
                    events.append((t + length - 4, 1, bytes([0x80 | ch, key, 0])))
            t += length
    events.sort(key=lambda e: (e[0], e[1]))
    trk = b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // tempo)[1:]
    now = 0
    for t, _, ev in events:
        trk += vlq(t - now) + ev
        now = t
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def read_sounds():
    sounds = []                                   # (slot, ids, midi bytes)
    for ln in lines('sounds.txt'):
        f = ln.split()
        if f[0] == 'sound':
            opts = dict(v.split('=') for v in f[2:4])
            sounds.append([int(f[1]), [int(v) for v in opts['ids'].split(',')], int(opts['tempo']), []])
        elif ln[0] in ' \t' and f[0].isdigit() and len(f) > 2 and f[1].isdigit():
            sounds[-1][3].append((int(f[0]), int(f[1]), f[2:]))
        else:
            sounds[-1][3][-1][2].extend(f)        # continuation of the last voice
    return [(slot, ids, midi(tempo, voices)) for slot, ids, tempo, voices in sounds]


# ----------------------------------------------------------------------------- levels
def read_levels():
    tiles, maps, slots = [], {}, {}
    cur = None
    for ln in lines('levels.txt'):
        f = ln.split()
        if cur is not None:
            if ln.strip() == 'end':
                cur = None
            elif f[0] == 'hint':
                cur['hint'] = ln.strip()[5:]
            else:
                cur['rows'].append(ln.strip())
        elif f[0] == 'tile':
            tiles.append((f[1], int(f[2])))
        elif f[0] == 'map':
            cur = dict(v.split('=') for v in f[2:])
            cur['rows'] = []
            maps[f[1]] = cur
        elif f[0] == 'slot':
            slots[int(f[1])] = (f[2], ' '.join(f[3:]))
    assert tiles[0][1] == 0 and sorted(slots) == list(range(45))
    return tiles, maps, slots


def level_bytes(tiles, m):
    """Level script: W H budget l bonus 0, tileTypes[l], W*H cells (bottom row first), 0.

    GameScreen.loadLevel reads tileTypes from byte 6; readLevelSummary skips one more
    byte and reads its table from byte 7 and its cells one byte later.  With the table
    stored as pairs of equal values and only even cell values, and one padding byte at
    the end, both parsers see the same tile types and count the same creatures.
    """
    code = {sym: 2 * k for k, (sym, _) in enumerate(tiles)}
    types = [t for _, t in tiles for _ in (0, 1)]
    rows = m['rows'][::-1]
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows) and w <= 127 and h <= 127 and len(types) <= 127
    cells = [code[c] for r in rows for c in r]
    kind = [types[v] for v in cells]
    assert kind.count(12) <= 5 and kind[0] != 12
    for t in (20, 23):
        assert kind.count(t) == 1
        p = kind.index(t)
        assert p >= w and kind[p - w] == 1, 'entry/exit must stand on ground'
    budget, bonus = int(m['budget']), int(m['bonus'])
    assert 0 < budget < 128 and 0 <= bonus <= 200
    data = bytes([w, h, budget, len(types), bonus, 0] + types + cells + [0])
    # both parsers on the bytes, as the game runs them
    tt = [data[6 + k] for k in range(len(types))]
    pal = [data[7 + k] for k in range(len(types))]
    n_load = sum(1 for k in range(w * h) if tt[data[6 + len(types) + k]] == 12)
    n_read = sum(1 for k in range(w * h) if pal[data[7 + len(types) + k]] == 12)
    assert n_load == n_read == kind.count(12)
    return data, bonus


# ----------------------------------------------------------------------------- k0 sprite
def k0_sprite():
    """ss[1] = offset of sprite 0: stride, hotX, hotY, width, height, commands, 0.

    One command: code 3 = draw frame (cmd 0) with 3 registers; mask 2 = register 1
    (y) has one value per keyframe column, registers 0 (x) and 2 (frame<<3 | transform)
    are constants.  Frame 533 (unit body, 14x18) is centred 7 px right of and 9/8 px
    above the sprite origin, so a rescuer stands on its point and bobs by 1 px.
    """
    ss = [1, 2,
          2, 7, 18, 14, 18,
          3, 2, 7, 9, 8, 533 << 3,
          0]
    ss += [0] * (4267 - len(ss))
    return struct.pack('>4267h', *ss)


def anim_table():
    """201 ints: 27 records [2, 0, 1] (length, keyframe columns), then zeros."""
    t = [2, 0, 1] * 27
    t += [0] * (201 - len(t))
    return struct.pack('>201i', *t)


# ----------------------------------------------------------------------------- main
def main():
    glyphs = read_font()
    frames, metrics = build_images(glyphs)
    tiles, maps, slots = read_levels()
    t, labels = read_strings([slots[L][1] for L in range(45)],
                             [maps[slots[L][0]]['hint'] for L in range(45)])
    items, screens = read_menus()
    sounds = read_sounds()

    meta = [0] * N_META
    cw = [0] * N_CW
    it = [0] * N_INT

    # fonts 3 and 4: same glyphs, same metrics (bases 0), separate char lists
    n = len(glyphs)
    cw[3] = cw[4] = LINE_HEIGHT              # getFontHeight(3|4)
    cw[55], cw[56], cw[57] = 1, 1 + n, 1 + 2 * n
    for row, (ch, _) in enumerate(glyphs):
        cw[57 + cw[55] + row] = ord(ch)      # font 3 codes (index 58..)
        cw[57 + cw[56] + row] = ord(ch)      # font 4 codes
        adv, frame1 = metrics[row]
        meta[row] = adv                      # advance, byteTable[0 + row]
        meta[258 + row] = -1                 # x offset: the outline column
        meta[516 + row] = 0                  # y offset
        cw[1208 + row] = frame1              # glyph frame id + 1 (0 = nothing drawn)
    assert 57 + cw[57] <= 315 and 1208 + n <= N_CW
    meta[774] = LINE_HEIGHT                  # not read by the code

    # key groups, (count << 16) | first index (GameScreen.scrollCamera, handleMessageKey, run)
    keys = {8: [-1, 50, -1, 50], 12: [-2, 56, -2, 56], 16: [-3, 52, -3, 52],
            20: [-4, 54, -4, 54], 24: [-5, 53, -5, 53], 30: [-1, 50], 32: [-2, 56],
            36: [-6], 37: [-7]}
    for idx, codes in keys.items():
        cw[idx:idx + len(codes)] = codes
    cw[34] = 14                              # GameScreen.drawScreen keyPressed(14 - 20) = left soft key -6

    menu_shorts(cw, items, screens)

    # sounds: resources r = 8..54 in "s"
    cw[965], cw[964] = SOUND_START, SOUND_END - SOUND_START + 1
    for r in range(SOUND_START, SOUND_END + 1):
        cw[966 + r] = EMPTY_SLOT
    carrier = {}
    used = set()
    for slot, ids, data in sounds:
        assert slot not in used and slot != EMPTY_SLOT
        used.add(slot)
        for r in ids:
            assert SOUND_START <= r <= SOUND_END and cw[966 + r] == EMPTY_SLOT
            cw[966 + r] = slot
        carrier[ids[0]] = data
    s = bytearray()
    for r in range(SOUND_START, SOUND_END + 1):
        it[3 + r] = len(s)
        if r in carrier:
            meta[775 + r] = 1
            it[115 + r] = len(carrier[r])
            s += carrier[r]

    # image groups in "g": resources r = 0, 1, 7
    g = bytearray()
    for r in (0, 1, 7):
        it[3 + r] = len(g)
        for i, p in enumerate(frames):
            if image_group(i) == r:
                assert len(p) <= 30063       # GameScreen.pngBuffer
                g += struct.pack('>HH', i, len(p)) + p
        it[115 + r] = len(g) - it[3 + r]

    # chunk file "d"
    chunks = [anim_table()]
    tile_data = bytearray()
    levels = []
    for L in range(45):
        data, bonus = level_bytes(tiles, maps[slots[L][0]])
        levels.append(data)
        # default mission record (loadMission): rating, best pieces left (bonusProgress,
        # none yet), goal.  The bonus goal itself is level byte 4.
        tile_data += bytes([0, 0, 5])
    chunks.append(bytes(tile_data))
    chunks += levels
    d = bytearray()
    for k, c in enumerate(chunks):
        it[171 + 3 * k:174 + 3 * k] = [len(d), 0, len(c)]
        d += c
    assert it[171:174] == [0, 0, 804] and len(chunks) == 47

    i = (struct.pack('>831b', *meta) + struct.pack('>1466h', *cw) + struct.pack('>312i', *it))
    assert len(i) == 5011

    os.makedirs(OUT, exist_ok=True)
    for name, blob in (('i', i), ('s', bytes(s)), ('k0', k0_sprite()), ('d', bytes(d)),
                       ('t', t), ('g', bytes(g))):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(blob)
        print('%-3s %7d bytes' % (name, len(blob)))


if __name__ == '__main__':
    main()
