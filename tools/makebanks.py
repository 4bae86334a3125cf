#!/usr/bin/env python3
"""Writes the game's resource banks into src/main/resources: placeholder art (flat colours),
silent sounds, the texts, the sprite types and their scripts, the tilesets and the ten levels.
Entry n of bank b is the resource /res/{b}{n}; see ImageBank2."""
import os, random, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
RES = os.path.join(OUT, "res")
os.makedirs(RES, exist_ok=True)


def png(name, width, height, colours):
    """A width x height image in flat colour cells: colours is a list of (x, y, w, h, rgb)."""
    rows = [[0] * width for _ in range(height)]
    for x0, y0, w, h, rgb in colours:
        for y in range(y0, y0 + h):
            for x in range(x0, x0 + w):
                rows[y][x] = rgb
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", c)[1:] for c in row) for row in rows)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(os.path.join(RES, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def flat(name, width, height, rgb):
    png(name, width, height, [(0, 0, width, height, rgb)])


def strip(name, rgb, cells):
    """A row of 16 x 16 cells, each a shade darker than the one before."""
    shades = []
    for i in range(cells):
        f = 1.0 - 0.18 * (i % 4)
        shades.append((i * 16, 0, 16, 16, int((rgb >> 16) * f) << 16 | int((rgb >> 8 & 255) * f) << 8 | int((rgb & 255) * f)))
    png(name, 16 * cells, 16, shades)


def texts(name, lines):
    data = bytes([len(lines)])
    for line in lines:
        b = line.encode("utf-8")
        data += struct.pack(">H", len(b)) + b
    write(name, data)


def write(name, data):
    with open(os.path.join(RES, name), "wb") as f:
        f.write(data)


# --- Sprite types: kind, sheet, frame cells, event programs -----------------------------------

END, JUMP, JZ, JNZ, WAIT, SET, ADD, OR, GSET, GADD, ON, LOAD = range(12)
MOVE, FRAME, ANIM, MODE, OFF, SETANIM, SPEED, DESTROY, WANDER = range(47, 56)
PROBE, EMIT, APPLY, CLOCK = 57, 62, 63, 64
Y = 128  # the last instruction of a frame
# ANIM a, b[, ticks] steps the frame from a up to b, both shown, then starts at a again.

frames = []          # (sheet, x, y, w, h, centre x, centre y)
first = {}           # type -> first frame


def add_frames(t, sheet, cells, start=0):
    first[t] = len(frames)
    for i in range(cells):
        frames.append((sheet, (start + i) * 16, 0, 16, 16, 8, 8))


programs = {0: [(END,)]}


def program(n, code):
    """code: instructions (op, args...) and label strings; jumps name labels."""
    labels, out = {}, []
    for item in code:
        if isinstance(item, str):
            labels[item] = len(out)
        else:
            out.append(item)
    programs[n] = [tuple(labels.get(a, a) for a in ins) for ins in out]


types = {}           # type -> (kind, icon frame, timeout program, [start, move, hit])
PLAYER_PASS = sum(1 << (ord(k) - 97) for k in "dehi")
ENEMY_PASS = sum(1 << (ord(k) - 97) for k in "fhi")
next_program = [5]


def new_program(code):
    n = next_program[0]
    next_program[0] += 1
    program(n, code)
    return n


# bricks 0 and 1
for t, rgb in ((0, 0xA0522D), (1, 0x8B8B83)):
    add_frames(t, t, 2)
    hit = new_program([(MODE, 2), (FRAME, first[t] + 1), (WAIT, 3), (OFF,), (END,)])
    types[t] = ("b", first[t], 0, [0, 0, hit])
    strip("p%d" % t, rgb, 2)
# enemies 2..8: speed in pixels a frame
for t, speed, rgb in ((2, 1, 0xFF4040), (3, 1, 0xFF8080), (4, 2, 0xE03090), (5, 2, 0xC040C0),
                      (6, 2, 0x9040FF), (7, 4, 0xFF2000), (8, 4, 0xB00000)):
    add_frames(t, t, 3)
    f = first[t]
    wander = new_program([(SPEED, speed), "choose", (WANDER, 2, 1, ENEMY_PASS), (JZ, "rest"), (SET, 7, 20 // speed),
                          "step", (ANIM, f, f + 1, 3), (APPLY,), (ADD, 7, -1), (JNZ | Y, "step"), (JUMP, "choose"),
                          "rest", (WAIT, 4), (JUMP, "choose")])
    die = new_program([(MODE, 2), (FRAME, f + 2), (WAIT, 6), (DESTROY,), (END,)])
    types[t] = ("e", f, 0, [wander, wander, die])
    strip("p%d" % t, rgb, 3)
# flames 9
add_frames(9, 9, 2)
types[9] = ("h", first[9], 0, [new_program([(FRAME | Y, first[9]), (WAIT, 3), (FRAME | Y, first[9] + 1), (WAIT, 3), (OFF,), (END,)]), 0, 0])
strip("p9", 0xFFA500, 2)
# the door 10: opens on event 7
add_frames(10, 10, 2)
types[10] = ("d", first[10], 0, [new_program([(FRAME, first[10]), "shut", (ON, 7, "open"), (JUMP | Y, "shut"),
                                               "open", (FRAME, first[10] + 1), (OR, 1, 4), (END,)]), 0, 0])
strip("p10", 0x228B22, 2)
# scenery 11..16, seen in the intro
for t in range(11, 17):
    add_frames(t, t, 1)
    types[t] = ("z", first[t], 0, [0, 0, 0])
    strip("p%d" % t, 0x6080A0 + t * 0x0C0800, 1)
# the player 17: 1 stand, 2 walk, 3 end of a life, 4 kick
add_frames(17, 17, 4)
pf = first[17]
program(1, [(MODE, 0), (FRAME, pf), (END,)])
program(2, [(MODE, 1), "walk", (ANIM | Y, pf, pf + 1, 2), (JUMP, "walk")])
program(3, [(MODE, 2), (FRAME, pf + 3), (WAIT, 10), (OR, 1, 2), (END,)])
program(4, [(FRAME, pf + 2), (WAIT, 2), (MODE, 0), (END,)])
types[17] = ("f", pf, 3, [1, 2, 3])
strip("p17", 0x4060FF, 4)
# the key 18 and power-ups 19..27 share sheet 18
for t in range(18, 28):
    add_frames(t, 18, 1, t - 18)
    types[t] = ("i", first[t], 0, [0, 0, 0])
png("p18", 160, 16, [(i * 16, 0, 16, 16, c) for i, c in enumerate(
    [0xFFD700, 0x00FFFF, 0xFF6347, 0x7FFF00, 0x87CEFA, 0xDDA0DD, 0x00CED1, 0xF0E68C, 0xB0C4DE, 0x708090])])
# bombs 28 and 29 (a stronger blast) share sheet 19
for t, extra in ((28, 0), (29, 2)):
    add_frames(t, 19, 2, (t - 28) * 2)
    f = first[t]
    fuse = new_program([(MODE, 0), (LOAD, 7, 4), "tick", (ANIM, f, f + 1, 4), (ADD, 7, -1), (JNZ | Y, "tick"), (SETANIM, 2)])
    slide = new_program([(MODE, 1), "look", (PROBE, 1, 0), (JZ, "stop"), (SET, 8, 5), "roll", (MOVE, 4), (ADD, 8, -1),
                         (JNZ | Y, "roll"), (JUMP, "look"), "stop", (SETANIM, 0)])
    burst = new_program([(EMIT, extra), (DESTROY,), (END,)])
    types[t] = ("s", f, 0, [fuse, slide, burst])
png("p19", 64, 16, [(0, 0, 16, 16, 0x202020), (16, 0, 16, 16, 0x404040), (32, 0, 16, 16, 0x400000), (48, 0, 16, 16, 0x800000)])
# the menu cursor 30: frame 0 and 12 turning frames
add_frames(30, 20, 13)
types[30] = ("z", first[30], 0, [0, 0, 0])
strip("p20", 0xFFFF40, 13)
for n in range(21, 26):
    flat("p%d" % n, 16, 16, 0x808080)
flat("p26", 120, 48, 0xFF8C00)          # the title

# the intro (state 10): programs 60..76 for TileGame.pairTable; the player's keeps the clock
program(60, [(SET, 4, 40), (SET, 5, 30), (SET, 9, 6), (SPEED, 2), (SET, 7, 60),
             "walk", (ANIM, pf, pf + 1, 2), (APPLY,), (GADD, 5, 1), (ADD, 7, -1), (JNZ | Y, "walk"),
             (FRAME, pf), (SET, 7, 30), "stand", (GADD, 5, 1), (ADD, 7, -1), (JNZ | Y, "stand"), (GSET, 5, -1), (END,)])
program(61, [(SET, 4, -200), (CLOCK, 60), (SET, 4, 150), (SET, 5, 30), "fuse", (ANIM | Y, first[28], first[28] + 1, 3), (JUMP, "fuse")])
for n, (t, y, start) in zip(range(62, 67), ((4, -20, 5), (6, 0, 15), (7, 50, 25), (14, -40, 35), (8, 10, 45))):
    program(n, [(SET, 4, -200), (CLOCK, start), (SET, 4, 190), (SET, 5, y), (SET, 9, 4), (SPEED, 2),
                "walk", (ANIM, first[t], first[t] + 1, 3), (APPLY | Y,), (JUMP, "walk")])
program(67, [(END,)])
for k, n in enumerate(range(68, 77)):
    program(n, [(SET, 4, -200), (CLOCK, 5 * k), (SET, 4, 72 + 12 * k), (SET, 5, 60), (END,)])

tile_data = bytes([31])
for t in range(31):
    kind, icon, timeout, events = types[t]
    tile_data += bytes([ord(kind), icon, timeout, first[t]] + events)
tile_data += bytes([len(frames)]) + b"".join(struct.pack(">7h", *f) for f in frames)
tile_data += bytes([max(programs) + 1])
for n in range(max(programs) + 1):
    code = programs.get(n, [(END,)])
    tile_data += bytes([len(code)])
    for ins in code:
        tile_data += bytes([len(ins) - 1]) + b"".join(struct.pack(">h", a) for a in ins)

# --- Levels ---------------------------------------------------------------------------------

FLOOR, PILLAR, BORDER = 0, 1, 2


def level(n):
    rnd = random.Random(n)
    w, h = 15, 13
    cells = [BORDER if c in (0, w - 1) or r in (0, h - 1) else PILLAR if c % 2 == 0 and r % 2 == 0 else FLOOR
             for r in range(h) for c in range(w)]
    placed = [(10, w - 2, h - 2)]
    free = [(c, r) for r in range(1, h - 1) for c in range(1, w - 1)
            if cells[r * w + c] == FLOOR and c + r > 5 and (c, r) != (w - 2, h - 2)]
    rnd.shuffle(free)
    enemies = [2, 3, 4, 5, 6, 7, 8][min(n, 6) // 2: min(n, 6) // 2 + 3]
    for i in range(2 + n // 2):
        placed.append((enemies[i % len(enemies)], ) + free.pop())
    if n >= 2:
        placed.append((18, ) + free.pop())
    placed.append((19 + (2 * n) % 9, ) + free.pop())
    placed.append((19 + (2 * n + 1) % 9, ) + free.pop())
    data = bytes([n % 3, w, h]) + bytes(cells) + bytes([len(placed)])
    for t, c, r in placed:
        data += bytes([t, c, r, 8])
    data += bytes([1, 3, 1, 1])            # one entry: the player's start (kind 3) at 1, 1
    data += bytes([1, 1, w - 2, h - 2])    # the area that bricks fill and sprites walk
    return data


# --- Write everything -------------------------------------------------------------------------

flat("l0", 64, 24, 0x3050A0)
for n, (w, h, rgb) in enumerate(((128, 80, 0xFFFFE1), (14, 14, 0x40C040), (128, 160, 0x304060), (100, 40, 0x40A040),
                                 (100, 40, 0xA04040), (14, 14, 0x4060FF), (14, 14, 0xFFD700), (100, 19, 0xE0A000))):
    flat("s%d" % n, w, h, rgb)
for n, rgb in enumerate((0x70B070, 0xB09060, 0x7090C0)):
    png("c%d" % n, 80, 20, [(0, 0, 20, 20, rgb), (20, 0, 20, 20, 0x505050), (40, 0, 20, 20, 0x303030), (60, 0, 20, 20, rgb)])
for n in range(10):
    write("m%d" % n, level(n))

texts("r0", ["",
             "\u5f00\u542f\u7ecf\u5178\u70b8\u5f39\u4eba\u5168\u90e8\u5341\u5173,\u8d44\u8d39\u4e8c\u5143,\u9700\u53d1\u9001\u4e24\u6761\u77ed\u4fe1,\u6bcf\u6761\u4e00\u5143,\u4e00\u6b21\u8d2d\u4e70\u6c38\u4e45\u4f7f\u7528\u3002\u6bcf\u5173\u90fd\u6709\u65b0\u7684\u654c\u4eba\u548c\u9053\u5177,\u5feb\u6765\u6311\u6218\u5427!\u8d39\u7528\u7531\u77ed\u4fe1\u8ba1\u8d39\u3002",
             "\u5f00\u542f\u8d85\u7ea7\u70b8\u5f39\u4eba\u5168\u90e8\u5341\u5173,\u8d44\u8d39\u4e8c\u5143,\u9700\u53d1\u9001\u4e24\u6761\u77ed\u4fe1,\u6bcf\u6761\u4e00\u5143,\u4e00\u6b21\u8d2d\u4e70\u6c38\u4e45\u4f7f\u7528\u3002\u6bcf\u5173\u90fd\u6709\u65b0\u7684\u654c\u4eba\u548c\u9053\u5177,\u5feb\u6765\u6311\u6218\u5427!\u8d39\u7528\u7531\u77ed\u4fe1\u8ba1\u8d39\u3002",
             "\u8d2d\u4e70\u70b8\u5f39:\u540c\u65f6\u53ef\u653e\u70b8\u5f39\u6570\u52a0\u4e00,\u8d44\u8d39\u4e00\u5143\u3002",
             "\u8d2d\u4e70\u706b\u7130:\u70b8\u5f39\u5a01\u529b\u52a0\u4e8c,\u8d44\u8d39\u4e00\u5143\u3002",
             "\u590d\u6d3b:\u83b7\u5f97\u4e24\u6761\u547d\u5e76\u91cd\u73a9\u672c\u5173,\u8d44\u8d39\u4e00\u5143\u3002"])
write("r1", struct.pack(">6h", 100, 200, 200, 100, 100, 100) + bytes([1, 2, 2, 1, 1, 1]) + bytes(6))
png("r2", 8, 17 * 14, [(0, i * 14, 8, 14, 0x202020 + i * 0x0E0E0E) for i in range(17)])
flat("r3", 16, 16, 0x808080)
write("r4", tile_data)
write("r5", bytes([4]) + struct.pack(">6i", *([1 << FLOOR | 1 << 3, 1 << FLOOR] * 3)))
write("r6", bytes([31]) + struct.pack(">31h", *[100 * (t - 1) if 2 <= t <= 8 else 0 for t in range(31)]))
texts("r7", ["\u6e38\u620f\u76ee\u6807:", "\u7528\u70b8\u5f39\u6d88\u706d\u6240\u6709", "\u654c\u4eba,\u62ff\u5230\u94a5\u5319,",
             "\u95e8\u5c31\u4f1a\u6253\u5f00,\u8d70\u8fdb", "\u95e8\u5373\u53ef\u8fc7\u5173\u3002", "\u78b0\u5230\u654c\u4eba\u6216",
             "\u706b\u7130\u4f1a\u5931\u53bb\u4e00\u6761", "\u547d,\u65f6\u95f4\u7528\u5b8c\u4e5f\u4f1a\u3002", "\u5171\u6709\u5341\u5173\u3002", "",
             "\u6309\u952e\u8bf4\u660e:", "\u65b9\u5411\u952e/2468:\u884c\u8d70", "\u786e\u5b9a\u952e/5:\u653e\u70b8\u5f39",
             "\u9762\u5411\u70b8\u5f39\u8d70:\u8e22\u70b8\u5f39", "\u5de6\u8f6f\u952e:\u6682\u505c\u83dc\u5355", "\u53f3\u8f6f\u952e/*/7:",
             "  \u8d2d\u4e70\u70b8\u5f39", "#/0/9:\u8d2d\u4e70\u706b\u7130", "", "",
             "\u9053\u5177:", "\u8d70\u4e0a\u9053\u5177\u5373\u53ef\u62ff\u5230,", "\u6bcf\u79cd\u9053\u5177\u6709\u8bf4\u660e\u3002"])
texts("r8", ["\u70b8\u5f39+1", "\u540c\u65f6\u53ef\u653e\u7684\u70b8\u5f39\u591a\u4e00\u4e2a\u3002",
             "\u706b\u529b+1", "\u70b8\u5f39\u7684\u706b\u7130\u591a\u4f38\u4e00\u683c\u3002",
             "\u5f00\u95e8", "\u4e0d\u7528\u6d88\u706d\u654c\u4eba,\u95e8\u4e5f\u80fd\u8fdb\u3002",
             "\u8dd1\u978b", "\u672c\u6761\u547d\u5185\u8d70\u5f97\u66f4\u5feb\u3002",
             "\u7a7f\u5f39", "\u53ef\u4ee5\u7a7f\u8fc7\u70b8\u5f39\u884c\u8d70\u3002",
             "\u52a0\u901f", "\u4e00\u6bb5\u65f6\u95f4\u5185\u8d70\u5f97\u66f4\u5feb\u3002",
             "\u5927\u70b8\u5f39", "\u4e0b\u4e00\u4e2a\u70b8\u5f39\u706b\u7130\u66f4\u957f\u3002",
             "\u62a4\u76fe", "\u672c\u6761\u547d\u5185\u4e0d\u6015\u706b\u7130\u3002",
             "\u51cf\u901f", "\u4e00\u6bb5\u65f6\u95f4\u5185\u8d70\u5f97\u66f4\u6162\u3002"])
for n in (0, 101, 2):
    samples = bytes([128]) * 1600
    write("../snd%d.wav" % n, b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
          + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)
with open(os.path.join(OUT, "chid.txt"), "w") as f:
    f.write("001")
