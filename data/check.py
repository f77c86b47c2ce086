#!/usr/bin/env python3
"""Checks src/main/resources against the reading code.  Run: python3 data/check.py"""
import os
import struct
import zlib

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
rd = lambda n: open(os.path.join(R, n), 'rb').read()

i = rd('i')
assert len(i) == 5011
meta = struct.unpack('>831b', i[:831])
cw = list(struct.unpack('>1466h', i[831:3763]))
it = struct.unpack('>312i', i[3763:])

# fonts (GameScreen.glyphIndex, drawString)
def row_of(f, ch):
    for k in range(cw[55 + f + 1 - 3] - cw[55 + f - 3]):
        if cw[57 + cw[55 + f - 3] + k] == ord(ch):
            return k
    return 0
for f in (3, 4):
    assert cw[f] > 0
    for ch in 'AZaz09 !?%':
        r = row_of(f, ch)
        assert (r > 0) == (ch != ' '), ch
        c = cw[1208 + cw[1206 + f - 3] + r]
        assert (c > 0) == (ch != ' ') and meta[cw[49 + f - 3] + r] > 0
assert cw[34] - 20 == -6 and cw[36] == -6 and cw[37] == -7

# menus (GameScreen.setupScreen, initScene)
def block(s):
    o = cw[1091 + s]
    return cw[1022 + o:1022 + o + 3 + cw[1022 + o + 2]]
main = block(0)
k = main[3:].index(3)
lst = main[3:]
lst = lst[:k + 1] + [13] + lst[k + 1:-1]          # the start-up insertion
assert -1 not in lst and len(lst) <= 10
for s in range(15):
    b = block(s)
    if b[0] in (0, 5):
        assert len(b) - 3 <= 10 and all(0 <= x < 25 or x == -1 for x in b[3:])
item = lambda n: cw[1106 + 4 * n:1110 + 4 * n]
assert item(7)[:2] == [2, 1] and 1106 + 4 * 23 + 2 == 1200

# sounds (GameScreen.run)
s = rd('s')
start, count = cw[965], cw[964]
assert start + count <= 56
pos, filled = it[3 + start], set()
for r in range(start, start + count):
    t, n, slot = meta[775 + r], it[115 + r], cw[966 + r]
    assert t != 2 and 0 <= slot < 16
    if t == 1:
        assert slot not in filled and s[pos:pos + 4] == b'MThd'
        filled.add(slot)
    pos += n
assert pos == len(s) and len(filled) <= 16
for r in (8, 9, 15, 18, 19, 22, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 36, 37, 42, 43, 44,
          47, 48, 49, 50, 51, 52, 53, 54):
    assert cw[966 + r] in filled, r

# chunks (GameScreen.advanceFrame) and levels (GameScreen.loadLevel, readLevelSummary)
d = rd('d')
for k in range(47):
    a, b, c = it[171 + 3 * k:174 + 3 * k]
    assert b == 0 and 0 <= a and a + c <= len(d) and c > 0
assert it[171:174] == (0, 0, 804) and it[176] >= 135
anim = struct.unpack('>201i', d[:804])
ks = struct.unpack('>4267h', rd('k0'))
stride = ks[ks[1]]
p, rec = 0, []
while p < 201 and anim[p]:
    rec.append(anim[p + 1:p + 1 + anim[p]])
    p += anim[p] + 1
assert len(rec) >= 27 and all(len(rec[n]) >= 2 for n in (3, 5, 13))
assert all(0 <= f < stride for r in rec for f in r)
for L in range(45):
    a, _, c = it[171 + 3 * (L + 2):174 + 3 * (L + 2)]
    lv = d[a:a + c]
    w, h, budget, l, bonus = lv[0], lv[1], lv[2], lv[3], lv[4]
    assert budget > 0 and 0 <= bonus <= 200
    tt, pal = lv[6:6 + l], lv[7:7 + l]
    cells = lv[6 + l:6 + l + w * h]
    kinds = [tt[v] for v in cells]
    assert tt[0] == 0 and kinds.count(12) == 5 and kinds.count(20) == 1 and kinds.count(23) == 1
    assert sum(pal[v] == 12 for v in lv[7 + l:7 + l + w * h]) == 5

# strings
t = rd('t')
n, = struct.unpack('>H', t[:2])
p, labels = 2, []
for _ in range(n):
    ln, = struct.unpack('>H', t[p:p + 2])
    labels.append(t[p + 2:p + 2 + ln].decode('ascii'))
    p += 2 + ln
assert n == 203 and p == len(t)
for x in (1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 16, 18, 24, 25, 52, 68, 69, 71, 80, 103, 195, 200):
    assert labels[x], x
assert all(labels[104 + 2 * L] for L in range(45)) and '%1' in labels[3]

# images
g = rd('g')
seen = set()
for r in (0, 1, 7):
  p = it[3 + r]
  while p < it[3 + r] + it[115 + r]:
    fid, ln = struct.unpack('>HH', g[p:p + 4])
    assert fid not in seen and fid < 1236
    seen.add(fid)
    png = g[p + 4:p + 4 + ln]
    assert png[:8] == b'\x89PNG\r\n\x1a\n'
    w, h = struct.unpack('>II', png[16:24])
    assert w >= 1 and h >= 1
    q = 8
    while q < len(png):
        cl, = struct.unpack('>I', png[q:q + 4])
        assert zlib.crc32(png[q + 4:q + 8 + cl]) & 0xffffffff == struct.unpack('>I', png[q + 8 + cl:q + 12 + cl])[0]
        q += 12 + cl
    p += 4 + ln
  assert p == it[3 + r] + it[115 + r]
assert len(seen) == 1236 and sum(it[115 + r] for r in (0, 1, 7)) == len(g)
print('all resources OK')
