#!/usr/bin/env python3
"""Writes the placeholder data set of the game next to this script.

Output (all in this directory): CONFIG, TEXTS and the packs that CONFIG names:
  sprites  47 sprite groups (type 0, plus type-1 palette sub-entries for sprites 1 and 38)
  sounds   32 silent 8-bit PCM WAV files (type 2)
  levels   gameTables[0..9] (type 3)
  rows     levelMaps[0..27] (type 4: u8 rows, per row u16 BE length + bytes)
  notes    noteCharts[0..8] (type 5: u16 LE count, count x int32 LE)
Run it with Python 3 (stdlib only). The output is deterministic. Every run also re-reads
what it wrote, checks the level constraints and simulates the incremental loader for every
screen transition (at most 30 loader calls per transition, the first being the release pass).
"""
import math
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))
ALL_L = 0x3FF << 16
UI = [1, 2, 3, 4, 8, 9]                      # sprites every set 1..9 draws (fonts, keys, boxes, panels)
GAME_LEVELS = {3: 9, 4: 10, 5: 9, 6: 10, 7: 9, 8: 10, 9: 10}   # load set -> number of levels L

# --------------------------------------------------------------------------------------------
# What each load set reads. Keys: ('s', sprite) ('d', gameTables) ('a', levelMaps)
# ('i', noteCharts) ('b', sound slot). Set 0 boot, 1 menus, 2 round screen, 3..9 mini-games 0..6.
# The CONFIG masks are derived from this table, and the loader simulation checks it back.
# --------------------------------------------------------------------------------------------
SET_SPRITES = {0: [46], 1: list(range(1, 13)), 2: UI + [0, 16, 17],
               3: UI + [14, 15, 16, 17, 18, 19, 20], 4: UI + [21, 22, 23, 24, 25, 26],
               5: UI + [27, 28, 29, 30, 31, 33, 34], 6: UI + [35, 36, 37],
               7: UI + [26, 38, 39, 40], 8: UI + [41, 42, 43], 9: UI + [37, 44, 45]}
SET_SOUNDS = {0: [], 1: [0, 1, 7], 2: [2, 3, 4, 5, 6, 7], 3: [7, 8, 9],
              4: [7, 11, 12, 13, 14, 15, 16, 17], 5: [7, 18, 19, 20, 21, 22, 30],
              6: [7, 14, 16, 17, 22, 23, 24, 25, 26, 31], 7: [7, 20, 27, 28, 29], 8: [7, 9], 9: [7, 10]}
SET_LEVELS = {0: [], 1: [2], 2: [], 3: [3], 4: [0, 4], 5: [5], 6: [6], 7: [0, 7], 8: [8], 9: [9]}


def needs(s, L=None):
    k = {('s', n) for n in SET_SPRITES[s]} | {('b', n) for n in SET_SOUNDS[s]}
    k |= {('d', n) for n in SET_LEVELS[s]}
    if s == 3: k.add(('i', L))                              # rhythm note list
    if s == 5: k.add(('a', L))                              # maze map
    if s == 6: k.add(('a', 9 + L if L < 9 else 18))         # runner row / endless pool
    if s == 7: k.add(('a', 19 + L))                         # breakout board
    return k


# --------------------------------------------------------------------------------------------
# Sprites (binary layout: version, flags, style, imageCount, frames, [rects], anims, [font], palettes)
# Placeholder art: every frame is a box (ox, oy, w, h) around the anchor; style 0 invisible,
# 1 outline, 2 solid (for the fonts 1 and 2 the style byte is the system font style: 1 bold,
# 0 plain). Animation k shows one frame (base + k) for t ticks (default 4 = loop rate).
# --------------------------------------------------------------------------------------------
def c(x, y=None):           # centred box
    return (-x // 2, -(y or x) // 2, x, y or x)


def ft(x, y):               # box standing on the anchor (bottom centre)
    return (-x // 2, -y, x, y)


def tl(x, y, ox=0, oy=0):   # box hanging from its top-left corner
    return (ox, oy, x, y)


def one(ids, t):
    return {i: t for i in ids}


SPRITES = {}


def spr(n, style, colour, nf=0, na=0, base=0, box=c(16), fr=None, ab=None, tk=None,
        rect=None, pals=None, font=None):
    frames = [(0, 0, 0, 0)] * nf
    for k in range(na):
        frames[base + k] = (ab or {}).get(k, box)
    for f, b in (fr or {}).items():
        frames[f] = b
    anims = [[(base + k, (tk or {}).get(k, 4))] for k in range(na)]
    rects = None
    if rect == 'same':
        rects = list(frames)
    elif rect:
        rects = [(0, 0, 0, 0)] * nf
        for k in range(na):
            rects[base + k] = rect
    SPRITES[n] = dict(style=style, frames=frames, anims=anims, rects=rects,
                      pals=pals or [(colour, 0)], font=font)


W, BLACK = 0xFFFFFFFF, 0xFF000000
slots = [(30, 50), (88, 50), (146, 50), (30, 100), (88, 100), (146, 100), (88, 145)]   # stage map

spr(0, 1, 0xFF80E0FF, 7, 7, ab={0: (-86, -100, 172, 72), 1: (-84, -96, 20, 20), 2: (64, -96, 20, 20),
                                 3: (-88, 72, 176, 30), 4: (-20, -94, 40, 12), 5: (0, 0, 0, 0),
                                 6: c(80, 28)})
spr(1, 1, W, pals=[(W, BLACK), (0xFFFFE040, BLACK), (0xFFFF9020, BLACK)], font=(12, 1, 0, 4, 0))
spr(2, 0, W, pals=[(W, BLACK)], font=(12, 1, 0, 4, 0))
spr(3, 1, W, 4, fr={f: tl(10, 8) for f in range(4)})
spr(4, 1, 0xFFC04040, 5, fr={0: tl(8, 8, -4), 1: tl(8, 8, -4), 2: c(140, 24), 3: tl(176, 16, -88),
                             4: c(176, 16)})
spr(5, 1, 0xFFFFC040, 1, fr={0: c(120, 60)})
spr(6, 1, 0xFF80C0FF, 2, fr={0: tl(176, 12), 1: (-88, -9, 176, 9)})
spr(7, 1, 0xFFFFE040, 5, 5, fr={0: tl(140, 44, -70), 1: c(80, 40), 2: tl(112, 54, -56, 6),
                                3: (0, 0, 0, 0), 4: tl(10, 10)})
spr(8, 2, 0xFF1A2A50, 6, 5, base=1, box=c(8), fr={0: tl(33, 204)})     # solid menu background
spr(9, 2, 0xFF303848, 4, fr={0: tl(176, 204), 1: tl(176, 6), 3: tl(176, 15)})
spr(10, 1, 0xFF205020, 2, 2, ab={0: (0, 0, 0, 0), 1: (0, 0, 0, 0)}, fr={0: tl(168, 140, 4, 20)})
spr(11, 1, W, 2, fr={1: (-88, -10, 176, 10)})
fr12 = {s: (x - 14, y - 14, 28, 28) for s, (x, y) in enumerate(slots)}                # slot overlays
fr12.update({33 + s: (x - 9, y - 9, 18, 18) for s, (x, y) in enumerate(slots)})       # completed
fr12.update({7 + s: c(40) for s in range(7)})                                        # portraits
fr12.update({17: c(10), 28: c(10), 29: tl(6, 6, 0, 12), 30: tl(6, 6, 0, -3)})
spr(12, 1, W, 46, 6, base=40, box=c(34), ab={4: tl(12, 8, -6, -24), 5: tl(12, 8, -6, -24)},
    tk={4: 8}, fr=fr12)
spr(13, 0, 0)
fr14 = {f: c(12) for f in list(range(13, 37)) + list(range(48, 52))}               # tail icons
spr(14, 1, W, 70, 18, base=52, ab={**one(range(10, 15), c(20)), 15: c(32), 16: c(36), 17: c(28)},
    tk={**one(range(10, 15), 5), 16: 5, 17: 5}, fr=fr14)
spr(15, 1, 0xFF80FFFF, 12, 6, base=6, box=c(20), ab={3: tl(176, 20, -88), 4: tl(176, 20, -88)},
    fr={0: (-80, -90, 160, 70), 2: c(176, 2), 3: c(176, 2)})
spr(16, 1, W, 7, 7, box=ft(28, 40), tk={0: 8, 1: 8, 2: 8, 3: 20, 4: 20, 5: 8, 6: 8})
spr(17, 1, 0xFFFFE060, 4, 4, box=ft(20, 28), tk={1: 6, 2: 6})
spr(18, 1, 0xFFFF8080, 3, 3, box=ft(20, 28), tk={1: 6, 2: 6})
spr(19, 1, 0xFF80FF80, 5, 5, box=ft(20, 28), tk={2: 6, 4: 6})
spr(20, 1, W, 15, 15, box=(0, 0, 0, 0), ab={11: tl(63, 4), 14: tl(36, 10, -18)}, fr={10: tl(65, 6)})
spr(21, 1, 0xFF30A030, 4, 1, base=3, box=tl(10, 10), fr={0: tl(10, 10), 1: ft(12, 12), 2: tl(2, 2)})
spr(22, 1, 0xFF2040FF, 16, 16, ab={k: ft(2 * r, 2 * r) for k in range(16)
                                   for r in [(17, 25, 34)[k % 3 if k < 12 else (k - 13) % 3]]},
    tk={**one(range(3, 6), 5), 12: 8, 13: 8, 14: 8, 15: 8})
SPRITES[22]['frames'][12] = ft(20, 20)
spr(23, 1, 0xFFE02020, 30, 30, box=ft(14, 14), rect='same',
    tk=one([1, 5, 9, 13, 17, 21, 25, 29, 2, 4, 8, 12, 16, 20, 24, 28], 6))
spr(24, 1, 0xFF8040C0, 6, 3, ab={0: ft(24, 24), 1: ft(30, 30), 2: ft(28, 12)}, fr={5: ft(28, 12)},
    rect='same')
spr(25, 1, 0xFFFF8000, 18, 5, ab={0: (0, 0, 0, 0), 1: (0, 0, 0, 0), 2: ft(36, 36), 3: ft(36, 36),
                                  4: c(16)},
    tk={2: 8, 3: 8, 4: 4}, fr={12: c(16), 14: c(8, 4), 15: c(10), 16: c(10), 17: c(10)})
spr(26, 1, 0xFFFF40FF, 4, fr={0: c(8), 1: c(8), 2: tl(8, 8, -4, -12), 3: c(8)})
spr(27, 1, 0xFFFFFF00, 36, 36, box=c(14), ab={35: c(20)},
    tk=one(list(range(20, 25)) + [26, 28, 29, 30, 31, 33, 34, 35], 8))
spr(28, 1, W, 42, 19, box=c(4), ab={4: c(6), **one([5, 6, 7], c(10)), **one(range(8, 17), c(14)),
                                    18: c(16)},
    tk={4: 3, 18: 8}, fr={24: c(10), 25: c(10), 26: c(10), 41: tl(12, 3, -6, 3)})
for n, col, na in ((29, 0xFFFF4040, 22), (30, 0xFFFF80C0, 22), (31, 0xFF40E0E0, 26)):
    spr(n, 1, col, na, na, box=c(14), tk=one(range(12, na), 8))
spr(32, 0, 0)
spr(33, 2, 0xFF181818, 1, fr={0: tl(16, 16)})                  # maze floor (solid, dark)
spr(34, 2, 0xFF2848C8, 1, fr={0: tl(16, 16)})                  # maze walls (solid, blue)
spr(35, 1, 0xFF102080, 75, 24, box=ft(12, 28), rect='same',
    tk=one([2, 6, 8, 11, 12, 13, 14, 18, 19, 22, 23], 8),
    fr={70: c(16, 4), 71: tl(20, 4, -10, -40), 72: c(4, 6), 73: c(4, 6), 74: c(6)})
spr(36, 1, 0xFFC02000, 40, 40, box=ft(16, 16), rect='same', tk=one([8, 11, 20, 21, 34, 36, 38], 8),
    ab={3: ft(20, 6), 25: ft(60, 40), 26: c(10), 29: ft(12, 12), 30: ft(12, 12)})
spr(37, 1, 0xFF406080, 10, 3, base=7, box=c(20),
    fr={0: tl(200, 40, 0, 60), 1: tl(120, 40, 100, 90), 6: tl(176, 90)})
spr(38, 1, 0, 8, 8, box=ft(44, 18), tk=one([3, 5, 6, 7], 8),
    pals=[(0xFF40A0FF, 0), (0xFFFFFF40, 0)])
spr(39, 1, 0xFFFFA040, 127, 68, box=ft(17, 14),
    ab={38: c(8), 39: c(8), 40: c(8, 3), **one([41, 42, 43, 67], c(10)),
        **one([0, 1, 5, 7, 13, 15, 23, 25, 35, 37], (0, 0, 0, 0)),     # a broken brick is gone
        **one(range(44, 59), ft(12, 16)), **one(range(59, 67), c(10))},
    tk=one([0, 5, 6, 7, 13, 14, 15] + list(range(19, 26)) + list(range(31, 38)) + [47, 52, 57], 6),
    fr={117: tl(8, 4, -4, -20), 118: tl(176, 2), 124: c(10), 125: c(10), 126: c(10)})
spr(40, 2, 0xFF101830, 1, fr={0: tl(176, 204)})
spr(41, 1, 0xFF204080, 132, 132, box=ft(20, 36), rect=(-12, -90, 24, 90),
    tk={k: {0: 6, 3: 8, 4: 6, 9: 4, 10: 8}.get(k % 11, 4) for k in range(132)})
spr(42, 1, 0xFFC02020, 16, 10, box=ft(20, 30), ab=one([5, 6, 7], c(10)), tk={2: 5, 3: 5, 6: 4},
    fr={14: c(12, 4), 15: tl(8, 8)})
SPRITES[42]['rects'] = [c(10) if f in (5, 6, 7) else (0, 0, 0, 0) for f in range(16)]
spr(43, 1, 0xFF208020, 14, 7, base=7, box=c(8),
    ab={0: tl(176, 140), 1: tl(176, 64, 0, 140), 5: c(16, 6), 6: c(12)}, tk={4: 6},
    fr={6: c(24, 8)})
spr(44, 1, 0xFF802020, 127, 50, box=ft(20, 24),
    tk=one([2, 3, 4, 5, 6, 7] + list(range(11, 17)) + list(range(23, 34)) + list(range(38, 49)), 6),
    fr={125: tl(140, 6, 0, -6), 126: tl(6, 8, -3, -8)})
spr(45, 1, 0xFF303030, 121, 64, box=c(12), ab={**one(range(30), ft(32, 32)), 57: c(16), 63: c(16)},
    tk=one(list(range(41, 46)) + list(range(51, 56)) + [2, 7, 12, 17, 22, 27, 24, 29], 6),
    fr={32: tl(74, 6, 0, -3), 120: c(12)})
SPRITES[45]['rects'] = [ft(32, 32) if f < 30 else (0, 0, 0, 0) for f in range(121)]
spr(46, 1, W, 1, 1, box=c(120, 40), tk={0: 25})


# Minimum (frames, animations) per sprite, from the highest ids the code uses (sprite.md 6.1).
MIN_SIZES = {0: (7, 7), 3: (4, 0), 4: (5, 0), 5: (1, 0), 6: (2, 0), 7: (5, 5), 8: (5, 5), 9: (4, 0),
             10: (2, 2), 11: (2, 0), 12: (40, 6), 14: (52, 18), 15: (6, 6), 16: (7, 7), 17: (4, 4),
             18: (3, 3), 19: (5, 5), 20: (15, 15), 21: (3, 1), 22: (16, 16), 23: (30, 30),
             24: (6, 3), 25: (18, 5), 26: (4, 0), 27: (36, 36), 28: (42, 19), 29: (22, 22),
             30: (22, 22), 31: (26, 26), 33: (1, 0), 34: (1, 0), 35: (75, 24), 36: (40, 40),
             37: (7, 3), 38: (8, 8), 39: (127, 68), 40: (1, 0), 41: (132, 132), 42: (16, 10),
             43: (7, 7), 44: (127, 50), 45: (121, 64), 46: (1, 1)}
FRAME_IS_ANIM = [22, 23, 24, 27, 28, 35, 36, 39, 41, 42, 44, 45]   # getFrame/rects read frame == anim


def check_sprites():
    for n, (nf, na) in MIN_SIZES.items():
        s = SPRITES[n]
        assert len(s['frames']) >= nf and len(s['anims']) >= na, n
    for n in FRAME_IS_ANIM:
        assert all(a == [(k, a[0][1])] for k, a in enumerate(SPRITES[n]['anims'])), n
    assert len(SPRITES[1]['pals']) == 3 and len(SPRITES[38]['pals']) == 2


def sprite_bytes(s):
    flags = (1 if s['rects'] else 0) | (2 if s['font'] else 0)
    b = struct.pack('>BBBBH', 1, flags, s['style'], len(s['pals']), len(s['frames']))
    b += b''.join(struct.pack('>hhHH', *f) for f in s['frames'])
    if s['rects']:
        b += b''.join(struct.pack('>hhhh', *r) for r in s['rects'])
    b += struct.pack('>H', len(s['anims']))
    for a in s['anims']:
        b += struct.pack('>B', len(a)) + b''.join(struct.pack('>HB', f, t) for f, t in a)
    if s['font']:
        b += struct.pack('>BbbBH', *s['font'])
    return b + b''.join(struct.pack('>II', col, out) for col, out in s['pals'])


# --------------------------------------------------------------------------------------------
# Sounds: a tiny silent WAV (8 kHz, 8-bit, mono, 0.1 s)
# --------------------------------------------------------------------------------------------
def silent_wav(samples=800):
    fmt = struct.pack('<4sIHHIIHH', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8)
    return b'RIFF' + struct.pack('<I', 4 + len(fmt) + 8 + samples) + b'WAVE' + fmt + \
        b'data' + struct.pack('<I', samples) + b'\x80' * samples


# --------------------------------------------------------------------------------------------
# Level tables (data.md sections 1-8; see the asserts in check_levels for the constraints)
# --------------------------------------------------------------------------------------------
def tier(L):                 # 0 for levels 0-2, 1 for 3-5, 2 for 6-9
    return min(L // 3, 2)


LD = [None] * 10
LD[0] = b''.join(struct.pack('>h', round(4096 * math.cos(math.radians(d)))) for d in range(91))
LD[1] = b'\0'                                               # never read; keeps the index alignment

grid = [[0, 1, 2], [3, 4, 5], [None, 6, None]]              # stage-map slots, neighbours stored +1
LD[2] = b''
for s, (x, y) in enumerate(slots):
    r, cc = next((r, row.index(s)) for r, row in enumerate(grid) if s in row)
    up = 4 if s == 6 else (grid[r - 1][cc] if r > 0 else s)
    down = s if r == 2 else (grid[r + 1][cc] if r == 0 else 6)
    left = grid[r][cc - 1] if cc > 0 and grid[r][cc - 1] is not None else s
    right = grid[r][cc + 1] if cc < 2 and grid[r][cc + 1] is not None else s
    LD[2] += bytes([x, y, up + 1, down + 1, left + 1, right + 1])

# rhythm: 21 bytes per level (layout, -, speed, -, rank 1/2 and target in hundreds, song, gains/loss)
SPEED3 = [5, 6, 7]
LD[3] = b''.join(bytes([2] + [0] * 9 + [SPEED3[tier(L)], 0, 0, 0, 1, 2, (1, 2, 2)[tier(L)],
                        L % 2, 10, 5, 10]) for L in range(9))
NOTES = []                   # noteCharts[L]: (time ms, direction 0..3, length; > 94 = hold note)
for L in range(9):
    n, gap = 16 + 2 * tier(L), 700 - 100 * tier(L)
    NOTES.append([v for i in range(n) for v in (i * gap, i % 4, 405 if i % 6 == 5 else 0)])

# downhill track: 31 bytes per level (L 0..9) + 2 shared bytes
LD[4] = b''
for L in range(10):
    t = tier(L)
    enemies = [(1, 0, 1, 1, 0, 0, 0, 0), (1, 1, 1, 1, 0, 0, 0, 0), (1, 1, 1, 1, 1, 0, 0, 0)][t]
    items = [(0, 1, 0), (0, 1, 1), (1, 1, 1)][t]
    LD[4] += bytes([12, 2, 10, 20, 2, 16, 4, 6, 0, 30, 60, (20, 25, 30)[t], 90, 1, (2, 2, 3)[t],
                    1, 1, 3, 3, 3] + list(enemies) + list(items))
LD[4] += bytes([1, 1])

# maze: map 13 x 12 tiles of 16 px (208 px wide)
MAZE = ['#############',
        '#.....#.....#',
        '#.###.#.###.#',
        '#...........#',
        '###.#####.###',
        '###.#####.###',
        '#...........#',
        '#.###.#.###.#',
        '#.....#.....#'] + ['#############'] * 3
ENEMIES5 = [[(0, 2), (1, 2)], [(0, 2), (1, 2), (2, 2)], [(0, 2), (1, 2), (2, 2), (0, 4)]]
LANES5 = [[], [(0, 3)], [(0, 3), (1, 9), (0, 6)]]   # crossing hazard: (0 row / 1 column, index)
LD[5] = b''
for L in range(9):
    en = ENEMIES5[tier(L)] + [(-1, -1)] * (4 - len(ENEMIES5[tier(L)]))
    lanes = [v for ln in LANES5[tier(L)] for v in ln] + [-1] * (8 - 2 * len(LANES5[tier(L)]))
    rec = [1, 1, 11, 1] + lanes + [4, 10] + [v for e in en for v in e] + [1, 3, 11, 6] + \
        [-1] * 4 + [0, 1, 8, 1, 11, 8] + [-1] * 6 + [0, 0, 6, 6]
    LD[5] += struct.pack('>46b', *rec)
LD[5] += bytes([4, 20, 30, 40])        # player speed, wall-jump %, ticks between entries, delay*4

# runner: 3 bytes per level (L 0..9) + shared endless bytes
LD[6] = b''.join(bytes([(6, 6, 7)[tier(L)], 2, 1]) for L in range(10)) + bytes([10, 1, 5])
RUN = [([13, 0, 0, 5, 12, 0, 0, 12, 0], [20, 25, 18, 20, 18, 22, 18, 20, 18]),       # 13: "Press 5" sign
       ([0, 12, 1, 0, 5, 12, 2, 0, 1, 0], [25, 18, 18, 20, 18, 18, 20, 20, 18, 18]),  # 2: grab
       ([0, 12, 2, 0, 20, 0, 21, 1, 6, 12, 0],                                    # 20/21: flip and back
        [25, 16, 18, 20, 18, 36, 18, 36, 18, 16, 16])]
POOL = [[0, 12, 5, 1], [1, 1, 1, 1], [2, 2, 1, 1], [8, 8, 10, 8], [8, 8, 10, 8]]

# breakout: 12 bytes per level + shared reflection spread and launch spread
LD[7] = b''.join(bytes([4, 10, 2, 10, 8, 4, 8, 0, 0, 0, 100, 0]) for L in range(9)) + bytes([120, 60])
BOARDS = [(5, [1] * 10), (6, [1, 3, 1, 1, 3, 1] + [1] * 6), (7, [1, 2, 1, 3, 1, 2, 1] + [1] * 7)]

# ball/keeper: 25 bytes per level (L 0..9); start slots 3,4,5; two free slots join later
LD[8] = b''.join(bytes([(10, 12, 14)[tier(L)], 5, 3, (8, 10, 12)[tier(L)], 3, 0,
                        30, 60, 45, 90, 60, 100, 20, 1, 20, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0])
                 for L in range(10))

# units: 10 bytes per record (R 0..9): delay, loss, gain, keys min/max, lane-3 keys, quota, lanes, speed
# The quota grows with the lanes: left alone, the bar runs out before the last character enters.
LD[9] = b''.join(bytes([(30, 28, 26)[tier(R)], 10, 15, 2, (3, 3, 4)[tier(R)], 2, 3,
                        (10, 16, 22)[tier(R)], (1, 2, 3)[tier(R)], 2]) for R in range(10))

# levelMaps: rows of signed bytes
AD = [None] * 28
for L in range(9):
    head = [16, 16, len(MAZE[0]), len(MAZE)]
    AD[L] = [head + [-1 if ch == '.' else 0 for row in MAZE for ch in row],
             head + [0 if ch == '.' else -1 for row in MAZE for ch in row]]
    types, gaps = RUN[tier(L)]
    AD[9 + L] = [[0] * 4 + types, [0] * 4 + gaps, [0] * 4 + [0] * len(types)]
    xn, cells = BOARDS[tier(L)]
    AD[19 + L] = [[0, 0, xn, len(cells) // xn] + cells]
AD[18] = [[0] * 4 + row for row in POOL]


def rows_bytes(rows):
    return bytes([len(rows)]) + b''.join(struct.pack('>H', len(r)) + struct.pack('>%db' % len(r), *r)
                                         for r in rows)


def ints_bytes(v):
    return struct.pack('<H', len(v)) + b''.join(struct.pack('<i', x) for x in v)


# --------------------------------------------------------------------------------------------
# TEXTS: 194 strings ("|" = line break); unused indices stay empty
# --------------------------------------------------------------------------------------------
TEXTS = {
    6: 'Tournament', 7: 'Best', 8: 'Free Play', 9: 'Challenge', 10: 'Records', 11: 'Options',
    13: 'Help', 14: 'About', 15: 'Exit', 16: 'Choose a cup', 17: 'Reset', 18: 'Reset data',
    19: 'All saved progress will be erased. Are you sure?', 20: 'Saved data has been reset.',
    23: 'Resume', 25: 'Sound: On', 26: 'Sound: Off', 30: 'Restart', 31: 'Main menu',
    32: 'Yes', 33: 'No', 34: 'Quit to the main menu?', 35: 'Play again?',
    36: 'Restart this level?', 37: 'Exit the game?', 38: 'Enable sound?',
    39: 'Bronze Cup', 40: 'Silver Cup', 41: 'Gold Cup', 42: 'Level',
    43: 'Party Games|A hobby project, made for fun.', 44: 'Press any key',
    46: 'New record!', 47: 'You win!', 48: 'Game over',
    49: 'Well done!', 50: 'Great job!', 51: 'Nice one!', 52: 'So close!', 53: 'Try again!',
    54: 'Keep going!', 58: 'Event complete!', 59: 'No lives left!', 69: 'Music on',
    70: 'Welcome to Party Games!||Seven quick games are waiting for you.||Move with the arrow '
        'keys or 2, 4, 6 and 8, and choose with 5. The left soft key pauses a game.||Win the '
        'events of the Tournament to open Free Play and the Challenges.||Have fun!',
    71: 'Party Games', 72: 'Seven quick games',
    73: '||Version X.X.X||A small collection of party games, made as a hobby project.||'
        'Thanks for playing!',
    74: 'News!', 76: 'You finished a game for the first time. Free Play is now open!',
    77: 'A new Challenge is open. Find it in the main menu!',
    79: 'Rhythm Stage', 80: 'Downhill Roll', 81: 'Maze Chase', 82: 'Obstacle Run',
    83: 'Brick Bounce', 84: 'Keep It Up', 85: 'Order Rush',
    89: 'Hit the notes when they reach the ring.',
    90: 'Roll down the slope and bump into things to grow.',
    91: 'Eat every dot and stay away from the chasers.',
    92: 'Run and jump over everything in your way.',
    93: 'Bounce the ball and break all the bricks.',
    94: 'Keep the ball up in the air with your team.',
    95: 'Serve the visitors by typing their keys.',
    97: 'Press the key of each note (2, 4, 5, 6, 8) as it reaches the ring. Hold long notes. '
        '0 boosts.',
    98: 'Steer with 4 and 6. Bump into things to score and grow. Avoid walls and rocks.',
    99: 'Move with 2, 4, 6, 8. Eat every dot. Power pills let you knock chasers away. 3 lives.',
    100: 'Press any key (5 is easiest) to jump over obstacles. Tap fast to break free.',
    101: 'Move with 4 and 6, launch the ball with 5. Break every brick and catch the items.',
    102: 'Keys 1 to 9 are your players. Press the key of the one under the ball to keep it up.',
    103: "Type each visitor's keys in order with 2, 4, 5, 6 and 8. Served visitors fill the bar.",
    104: 'Get ready!', 105: 'Go!', 128: 'Goal', 138: 'Bonus', 139: 'Good!', 140: 'Great!',
    141: 'Perfect!', 142: 'Miss!', 143: 'Health', 144: 'Boost',
    151: 'Yeah!', 152: 'Go go go!', 153: 'Awesome!', 154: 'Keep it up!', 155: 'Oops!',
    156: 'Come on!', 157: 'Boo!', 158: 'Wake up!', 159: 'Incredible!', 160: 'On fire!',
    161: 'Nice day for a run!', 162: 'Watch your step!', 165: 'Ouch!', 166: 'Hey, careful!',
    167: 'Not again!', 168: 'Press 5 to launch!', 169: 'Extra life!', 170: 'Power ball!',
    171: 'Super ball!', 172: 'New events are open on the map!', 173: 'World flip!', 174: 'Press',
    179: 'I am in a hurry!', 181: 'Table for one!', 183: 'Quick, please!',
    185: 'Over here!', 187: 'Coming through!', 189: 'My turn!',
}
MENU_ITEMS = [6, 8, 9, 10, 11, 13, 14, 15, 18, 23, 25, 26, 30, 31, 32, 33, 39, 40, 41] + \
    list(range(79, 86))


def utf(s):
    b = s.encode('ascii')
    return struct.pack('>H', len(b)) + b


# --------------------------------------------------------------------------------------------
# Packs and CONFIG
# --------------------------------------------------------------------------------------------
def build():
    masks = {}                                             # key -> [set mask, level bits]
    for s in range(10):
        levels = range(GAME_LEVELS.get(s, 1))
        per = {}
        for L in levels:
            for k in needs(s, L):
                per.setdefault(k, set()).add(L)
        for k, ls in per.items():
            m = masks.setdefault(k, [0, 0])
            m[0] |= 1 << s
            m[1] |= ALL_L if s not in GAME_LEVELS or len(ls) == len(levels) else \
                sum(1 << (16 + L) for L in ls)
    packs, entries = [], []                                # entries: [type, sets, res | lbits, offset]

    def pack(name, items):
        res, data = len(packs), b''
        for typ, key, blob, subs in items:
            m, lb = masks.get(key, [0, 0])
            lb = lb or ALL_L
            entries.append([typ, m, res | lb, len(data)])
            for off in subs:                               # palette sub-entries of a sprite group
                entries.append([1, m, res | lb, len(data) + off])
            data += blob
        packs.append((name, data))

    items = []
    for n in range(47):
        blob, np_ = sprite_bytes(SPRITES[n]), len(SPRITES[n]['pals'])
        items.append((0, ('s', n), blob, [len(blob) - (np_ - k) * 8 for k in range(1, np_)]))
    pack('sprites', items)
    pack('sounds', [(2, ('b', n), silent_wav(), []) for n in range(32)])
    pack('levels', [(3, ('d', n), LD[n], []) for n in range(10)])
    pack('rows', [(4, ('a', n), rows_bytes(AD[n]), []) for n in range(28)])
    pack('notes', [(5, ('i', n), ints_bytes(NOTES[n]), []) for n in range(9)])
    cfg = bytes([len(packs)]) + b''.join(utf(nm) for nm, _ in packs)
    cfg += b''.join(struct.pack('>i', len(d)) for _, d in packs) + struct.pack('>h', len(entries))
    cfg += b''.join(struct.pack('>4i', *e) for e in entries)
    texts = b''.join(utf(TEXTS.get(i, '')) for i in range(194))
    return packs, entries, cfg, texts


# --------------------------------------------------------------------------------------------
# Checks: re-read the files as the game does, check the level rules, simulate the loader
# --------------------------------------------------------------------------------------------
def read_config(cfg):
    p = 1
    names = []
    for _ in range(cfg[0]):
        n = struct.unpack_from('>H', cfg, p)[0]
        names.append(cfg[p + 2:p + 2 + n].decode())
        p += 2 + n
    sizes = list(struct.unpack_from('>%di' % len(names), cfg, p))
    p += 4 * len(names)
    count = struct.unpack_from('>h', cfg, p)[0]
    flags = [list(struct.unpack_from('>4i', cfg, p + 2 + 16 * i)) for i in range(count)]
    assert p + 2 + 16 * count == len(cfg)
    return names, sizes, flags


def sections(names, sizes, flags, files):
    """Yields (type, ordinal, bytes, group size) exactly as loadSection cuts them."""
    n, count = len(flags), {}
    i = 0
    while i < n:
        j = i + 1
        if flags[i][0] == 0:
            while j < n and flags[j][0] == 1:
                j += 1
        res, off = flags[i][2] & 0xFFFF, flags[i][3]
        last = j == n or flags[j][3] == 0
        size = sizes[res] - off if last else flags[j][3] - off
        assert size > 0 and all(flags[k][2] & 0xFFFF == res for k in range(i, j))
        typ = flags[i][0]
        yield typ, count.get(typ, 0), files[names[res]][off:off + size], j - i
        count[typ] = count.get(typ, 0) + 1
        i = j


def parse_sprite(b):
    ver, fl, style, ni, nf = struct.unpack_from('>BBBBH', b)
    p = 6 + 8 * nf + (8 * nf if fl & 1 else 0)
    na = struct.unpack_from('>H', b, p)[0]
    p += 2
    for _ in range(na):
        k = b[p]
        assert k >= 1 and all(struct.unpack_from('>HB', b, p + 1 + 3 * q)[0] < nf and
                              b[p + 3 + 3 * q] >= 1 for q in range(k))
        p += 1 + 3 * k
    p += 6 if fl & 2 else 0
    assert ver == 1 and p + 8 * ni == len(b), 'sprite layout'
    return ni, nf, na, fl


def check_files(cfg, files):
    names, sizes, flags = read_config(cfg)
    assert all(sizes[i] == len(files[nm]) for i, nm in enumerate(names))
    seen = {}
    for res in range(len(names)):                           # one run per resource, offsets from 0 up
        idx = [i for i, f in enumerate(flags) if f[2] & 0xFFFF == res]
        assert idx == list(range(idx[0], idx[-1] + 1)) and flags[idx[0]][3] == 0
        assert all(flags[a][3] < flags[b][3] for a, b in zip(idx, idx[1:]))
    assert all(f[0] & 0x100 == 0 for f in flags)
    for typ, k, b, group in sections(names, sizes, flags, files):
        seen[typ] = seen.get(typ, 0) + 1
        if typ == 0:
            ni, nf, na, fl = parse_sprite(b)
            assert ni >= group
            if k in (23, 24, 35, 36, 41, 42, 45):
                assert fl & 1, k
        elif typ == 2:
            assert b[:4] == b'RIFF' and b[8:12] == b'WAVE'
        elif typ == 3:
            assert b == LD[k]
        elif typ == 4:
            rows, p = [], 1
            for _ in range(b[0]):
                n = struct.unpack_from('>H', b, p)[0]
                rows.append(list(struct.unpack_from('>%db' % n, b, p + 2)))
                p += 2 + n
            assert p == len(b) and rows == AD[k]
        elif typ == 5:
            n = struct.unpack_from('<H', b)[0]
            assert len(b) == 2 + 4 * n and list(struct.unpack_from('<%di' % n, b, 2)) == NOTES[k]
    assert seen == {0: 47, 2: 32, 3: 10, 4: 28, 5: 9}, seen
    t, p = [], 0
    while p < len(files['TEXTS']):
        n = struct.unpack_from('>H', files['TEXTS'], p)[0]
        t.append(files['TEXTS'][p + 2:p + 2 + n].decode('ascii'))
        p += 2 + n
    assert len(t) == 194 and 'X.X.X' in t[73] and 'X.X.X' not in t[72]
    assert not any(ch in s for s in t for ch in '~^#')
    assert all(0 < len(t[i]) <= 14 for i in MENU_ITEMS)
    assert all(any(d in t[i] for d in '0123456789') for i in range(97, 104))
    return flags


def check_levels():
    assert len(LD[0]) == 182 and struct.unpack('>h', LD[0][:2])[0] == 4096 and LD[0][-2:] == b'\0\0'
    assert [len(x) for x in LD] == [182, 1, 42, 189, 312, 418, 33, 110, 250, 100]
    for s in range(7):                                      # stage map: neighbours 1..7, markers high
        r = LD[2][6 * s:6 * s + 6]
        assert all(1 <= v <= 7 for v in r[2:]) and r[1] < 160
    for L in range(9):                                      # rhythm
        r, notes = LD[3][21 * L:21 * L + 21], NOTES[L]
        assert 1 <= r[10] <= 30 and r[17] in (0, 1) and r[16] >= 1
        times = notes[0::3]
        assert times == sorted(times) and all(0 <= d <= 3 for d in notes[1::3])
        ticks_on_screen = 130 // r[10] + 16
        assert max(sum(1 for u in times if t - ticks_on_screen * 100 < u <= t) for t in times) < 12
    for L in range(10):                                     # downhill track
        r = LD[4][31 * L:31 * L + 31]
        assert r[0] >= 9 and r[1] >= 1 and 8 <= r[2] <= r[3] and 1 <= r[13] <= r[14]
        assert 1 <= r[15] <= r[16] and min(r[17:20]) >= 2 and any(r[20:28]) and any(r[28:31])
        assert 2 * 34 + 14 <= 10 * r[0] <= 146
    w, h = len(MAZE[0]), len(MAZE)                          # maze
    openc = {(x, y) for y in range(h) for x in range(w) if MAZE[y][x] == '.'}
    assert w * 16 == 208 and h * 16 + 26 >= 204 and all(len(row) == w for row in MAZE)
    assert all(MAZE[y][x] == '#' for y in range(h) for x in range(w) if x in (0, w - 1) or y in (0, h - 1))
    todo, reach = [min(openc)], set()
    while todo:
        x, y = todo.pop()
        if (x, y) in openc and (x, y) not in reach:
            reach.add((x, y))
            todo += [(x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)]
    assert reach == openc
    assert all(sum((x + dx, y + dy) in openc for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1))) >= 2
               for x, y in openc)                           # no dead ends (kind 0 never turns back)
    for L in range(9):
        r = struct.unpack('>46b', LD[5][46 * L:46 * L + 46])
        used = {(r[0], r[1]), (r[2], r[3]), (r[44], r[45])} | \
            {(r[31 + 3 * j], r[32 + 3 * j]) for j in range(4) if r[30 + 3 * j] >= 0} | \
            {(r[22 + 2 * j], r[23 + 2 * j]) for j in range(4) if r[22 + 2 * j] >= 0}
        assert used <= openc and len(openc - used) <= 300
        assert all(r[14 + 2 * j] == -1 or (0 <= r[14 + 2 * j] <= 2 and r[15 + 2 * j] >= 2
                   and 16 % r[15 + 2 * j] == 0) for j in range(4))
        kinds = [r[30 + 3 * j] for j in range(4)]
        assert kinds == sorted(kinds, key=lambda v: v < 0)  # valid power items first
        assert sum(r[22 + 2 * j] >= 0 for j in range(4)) in (0, 2, 3, 4) and len(used) == 7
        lanes = [r[4 + 2 * j] for j in range(4)]
        assert lanes == sorted(lanes, key=lambda v: v < 0) and r[12] > 0 and r[13] > 0
    assert 16 % LD[5][414] == 0
    for L in range(10):                                     # runner
        assert LD[6][3 * L] >= 3
    assert LD[6][32] > 0 or LD[6][30] == 0
    for L in range(9):
        rows = AD[9 + L]
        assert len({len(x) for x in rows}) == 1 and len(rows[0]) - 4 <= 48 and rows[1][4] >= 20
    assert len({t for t in AD[18][0][4:] if t < 20}) >= 2 and AD[18][0][4] < 20
    assert all(lo <= hi for lo, hi in zip(AD[18][1][4:], AD[18][2][4:]))
    for L in range(9):                                      # breakout
        assert LD[7][12 * L + 4] >= 8
        cells = AD[19 + L][0][4:]
        bricks = sum(1 for v in cells if 1 <= v <= 4)
        assert 3 <= bricks <= 25 and 4 + bricks + 3 <= 32 and max(cells) <= 4
        assert len(cells) == AD[19 + L][0][2] * AD[19 + L][0][3]
    for L in range(10):                                     # ball/keeper
        r = LD[8][25 * L:25 * L + 25]
        start = {i for i in range(9) if r[16 + i] == 1}
        assert r[0] >= 1 and r[11] == 100 and len(start) >= 2
        assert r[1] <= 5 and r[3] >= 1
    for R in range(10):                                     # units
        r = LD[9][10 * R:10 * R + 10]
        assert r[3] <= r[4] <= 7 and r[5] <= r[6] <= 7 and r[7] > 0 and 1 <= r[8] <= 3


def loader(flags, cur, level, filt, L):
    """Runs advanceLoad until it reports completion. cur = set of loaded entry indices.
    Returns (calls, loaded groups in order, new loaded set)."""
    f = [[e[0] | (0x100 if i in cur else 0)] + e[1:] for i, e in enumerate(flags)]
    n, calls, chunk, loads = len(f), 0, 0, []
    lock = lambda e: f[e][0] & 0x100 and (not f[e][1] >> level & 1 or filt and not f[e][2] >> (L + 16) & 1)
    unlock = lambda e: not f[e][0] & 0x100 and f[e][1] >> level & 1 and (not filt or f[e][2] >> (L + 16) & 1)
    while True:
        calls += 1
        if chunk == 0:                                      # release pass
            for e in range(n):
                if lock(e):
                    f[e][0] &= 255
            chunk = 1
            continue
        index = chunk - 1
        running = index < n
        while running:
            j = index + 1
            if f[index][0] & 255 == 0:
                while j < n and f[j][0] & 255 == 1:
                    j += 1
            hit = [e for e in range(index, j) if unlock(e)]
            for e in hit:
                f[e][0] |= 0x100
            if hit:
                loads.append(index)
                running = False
            index = j
            if index >= n:
                running = False
        if index < n:
            chunk = index + 1
        else:
            return calls, loads, {i for i in range(n) if f[i][0] & 0x100}


def check_loader(flags):
    keys, counts = [], {}
    for e in flags:                                         # entry index -> resource key
        if e[0] == 1:
            keys.append(keys[-1])
            continue
        t = 'sbdai'[[0, 2, 3, 4, 5].index(e[0])]
        counts[t] = counts.get(t, 0) + 1
        keys.append((t, counts[t] - 1))
    after = {None: set()}                                   # load set (s, L) -> loaded entries
    worst = {}
    rows = [(None, (0, None), 'boot -> title'), ((0, None), (1, None), 'title -> menus'),
            ((1, None), (2, None), 'menus -> round screen'), ((2, None), (2, None), 'round -> round (retry)')]
    for s, nl in GAME_LEVELS.items():
        for L in range(nl):
            rows += [((2, None), (s, L), 'round -> game set %d' % s),
                     ((s, L), (2, None), 'game set %d -> round' % s),
                     ((s, L), (1, None), 'game set %d -> menus (quit)' % s)]
    rows += [((2, None), (1, None), 'round -> menus')]
    for a, b, name in rows:
        s, L = b
        calls, loads, new = loader(flags, after[a], s, s in GAME_LEVELS, L or 0)
        have = {keys[i] for i in new}
        assert have == needs(s, L), (name, sorted(have ^ needs(s, L)))
        # 28 loads + the release pass + the completing call fit the 30 calls of the loading
        # screen, so every load completes and the loader resets its stream.
        assert len(loads) <= 28 and calls <= 30, (name, calls)
        if s == 1 and ('s', 1) not in {keys[i] for i in after[a]}:
            assert keys[loads[0]] == ('s', 1)               # font loaded before the title shows
        after[b] = new
        w = worst.get(name, (0, 0))
        worst[name] = (max(w[0], len(loads)), max(w[1], calls))
    return [(k, *v) for k, v in worst.items()]


def main():
    check_sprites()
    check_levels()
    packs, entries, cfg, texts = build()
    files = dict(packs, CONFIG=cfg, TEXTS=texts)
    flags = check_files(cfg, files)
    table = check_loader(flags)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
        print('%-8s %7d bytes' % (name, len(data)))
    types = {}
    for e in entries:
        types[e[0]] = types.get(e[0], 0) + 1
    print('CONFIG: resources %s, entries %d, per type %s' % ([n for n, _ in packs], len(entries),
                                                             dict(sorted(types.items()))))
    print('transition (worst level)              new sections  loader calls (limit 30)')
    for name, loads, calls in table:
        print('  %-38s %5d %12d' % (name, loads, calls))


if __name__ == '__main__':
    main()
